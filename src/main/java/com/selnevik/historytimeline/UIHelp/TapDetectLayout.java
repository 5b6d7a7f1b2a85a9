package com.selnevik.historytimeline.UIHelp;

import app.prefs.AppUtils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Reports a tap only if the finger stayed within moveMargin of the down point on both axes for the
 * whole gesture.
 */
public final class TapDetectLayout extends RelativeLayout {
    private boolean inScale;
    private boolean moved;
    private final int moveMargin;
    private Function1 onClickNotMovedListener;
    private float ondownX;
    private float ondownY;
    private float scale = 1.0f;

    private final void setup() {
    }

    public final Function1 getOnClickNotMovedListener$history_release() {
        return this.onClickNotMovedListener;
    }

    public final void setOnClickNotMovedListener$history_release(Function1 itemClickListener) {
        this.onClickNotMovedListener = itemClickListener;
    }

    public final void setOnClickedNotMovedListener(Function1 onClickNotMovedListener) {
        this.onClickNotMovedListener = onClickNotMovedListener;
    }

    public TapDetectLayout(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        // This is in pixels, because it is compared with raw MotionEvent coordinates.
        this.moveMargin = 80;
        setup();
    }

    public final boolean getInScale$history_release() {
        return this.inScale;
    }

    public final int getMove_margin$history_release() {
        return this.moveMargin;
    }

    public final float getOndown_x$history_release() {
        return this.ondownX;
    }

    public final float getOndown_y$history_release() {
        return this.ondownY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "ev");
        int action = ev.getAction();
        // Action 0 is DOWN, 1 is UP and 2 is MOVE. DOWN records the start point and clears moved.
        // UP fires the listener with null, then performClick, unless a move was seen.
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    int diffx = (int) Math.abs(this.ondownX - ev.getX());
                    int diffy = (int) Math.abs(this.ondownY - ev.getY());
                    AppUtils.instance.logDebug("diffx " + diffx);
                    // An 81 px drift on either axis marks a move; 80 px does not.
                    if (diffx > this.moveMargin || diffy > this.moveMargin) {
                        AppUtils.instance.logDebug("isMoved " + this.moved);
                        // moved stays set until the next DOWN, so drifting back near the start
                        // does not turn the gesture into a tap again.
                        this.moved = true;
                    }
                }
            } else if (!this.moved && this.onClickNotMovedListener != null) {
                Function1 itemClickListener = this.onClickNotMovedListener;
                Intrinsics.checkNotNull(itemClickListener);
                itemClickListener.invoke(null);
                performClick();
            }
        } else {
            AppUtils.instance.logDebug("ACTION_DOWN ");
            this.ondownX = ev.getX();
            this.ondownY = ev.getY();
            this.moved = false;
        }
        // Every action returns true, including DOWN, and that keeps MOVE and UP coming to this
        // view.
        return true;
    }

    public final void setInScale$history_release(boolean z) {
        this.inScale = z;
    }

    public final void setMoved$history_release(boolean z) {
        this.moved = z;
    }

    public final void setOndown_x$history_release(float f) {
        this.ondownX = f;
    }

    public final void setOndown_y$history_release(float f) {
        this.ondownY = f;
    }
}
