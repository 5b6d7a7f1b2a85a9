/*
 * Layout that treats a touch as a tap only if the finger never moves more than moveMargin pixels
 * on either axis from the down point. onTouchEvent keeps the down coordinates and a moved flag for
 * the length of one gesture. On a release without movement it calls the registered listener and
 * then performClick. The two listener setters write the same field.
 */
package com.selnevik.historytimeline.UIHelp;

import app.prefs.AppUtils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TapDetectLayout extends RelativeLayout {
    private boolean inScale;
    private boolean moved;
    /**
     * Fixed at 80 px by the constructor and compared separately with the x and the y distance.
     */
    private final int moveMargin;
    private Function1 onClickNotMovedListener;
    private float ondownX;
    private float ondownY;
    private float scale = 1.0f;

    private final void setup() {
    }

    public final Function1 getOnClickNotMovedListener() {
        return this.onClickNotMovedListener;
    }

    public final void setOnClickNotMovedListener(Function1 listener) {
        this.onClickNotMovedListener = listener;
    }

    public final void setOnClickedNotMovedListener(Function1 onClickNotMovedListener) {
        this.onClickNotMovedListener = onClickNotMovedListener;
    }

    public TapDetectLayout(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.moveMargin = 80;
        setup();
    }

    public final boolean isInScale() {
        return this.inScale;
    }

    public final int getMoveMargin() {
        return this.moveMargin;
    }

    public final float getOndownX() {
        return this.ondownX;
    }

    public final float getOndownY() {
        return this.ondownY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        int action = ev.getAction();
        // DOWN records the start point and clears moved. UP fires the listener with null, then
        // performClick, unless a move was seen.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // Truncated to int, so a move of 80.5 px becomes 80 and does not set moved.
                    int diffx = (int) Math.abs(this.ondownX - ev.getX());
                    int diffy = (int) Math.abs(this.ondownY - ev.getY());
                    AppUtils.instance.logDebug("diffx " + diffx);
                    if (diffx > this.moveMargin || diffy > this.moveMargin) {
                        AppUtils.instance.logDebug("isMoved " + this.moved);
                        // Once set, moved stays true for the rest of the gesture even if the
                        // finger returns near the start; only the next DOWN clears it.
                        this.moved = true;
                    }
                }
            } else if (!this.moved && this.onClickNotMovedListener != null) {
                this.onClickNotMovedListener.invoke(null);
                performClick();
            }
        } else {
            AppUtils.instance.logDebug("ACTION_DOWN ");
            this.ondownX = ev.getX();
            this.ondownY = ev.getY();
            this.moved = false;
        }
        // Every event is consumed, including ACTION_DOWN, so the later events of the same gesture
        // keep arriving at this method.
        return true;
    }

    public final void setInScale(boolean inScale) {
        this.inScale = inScale;
    }

    /**
     * Lets callers mark the current gesture as moved, which stops the tap on release.
     */
    public final void setMoved(boolean moved) {
        this.moved = moved;
    }

    public final void setOndownX(float x) {
        this.ondownX = x;
    }

    public final void setOndownY(float y) {
        this.ondownY = y;
    }
}
