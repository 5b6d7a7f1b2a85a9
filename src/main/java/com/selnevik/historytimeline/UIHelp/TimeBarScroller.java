/*
 * Frame layout that consumes every touch and passes each release event to an optional callback.
 */
package com.selnevik.historytimeline.UIHelp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TimeBarScroller extends FrameLayout {
    private Function1 onClickCallback;

    public final Function1 getOnClickCallback() {
        return this.onClickCallback;
    }

    public final void setOnClickCallback(Function1 onClickCallback) {
        this.onClickCallback = onClickCallback;
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it, because the parameter is a
     * Function1. Unlike setOnClickCallback, it rejects null; both write the same field.
     */
    public final void setOnClickListener(Function1 onClickCallback) {
        Intrinsics.checkNotNullParameter(onClickCallback, "onClickCallback");
        this.onClickCallback = onClickCallback;
    }

    public TimeBarScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        // The callback receives the release event, so it can read the coordinates. No movement
        // check is made, so the end of a drag also counts.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            Function1 callback = this.onClickCallback;
            if (callback != null) {
                callback.invoke(ev);
            }
        }
        // Returning true for every action, including ACTION_DOWN, makes the layout receive the
        // rest of the gesture, so the UP event reaches this method.
        return true;
    }
}
