/*
 * Makes a view act as a button whose background shows a pressed state. On touch down it records
 * the down point and sets the background to pressedResId. On each move it keeps that background
 * while the finger stays within slop pixels of the down point on both axes. On a release inside
 * that box it restores the background, plays the click sound and passes the stored tag to
 * clickAction. downX and downY are the state shared between events; subclasses reach them through
 * the public getters and setters.
 */
package com.selnevik.historytimeline.UIHelp;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ClickTouchListener implements View.OnTouchListener {
    /**
     * Holder whose two accessors read and write the same static defaultSlop field as the class's
     * static getDefaultSlop and setDefaultSlop.
     */
    public static final ClickTouchCompanion companion = new ClickTouchCompanion(null);
    /**
     * Only the three-argument constructor reads this, so changing it affects listeners created
     * afterwards, not existing ones.
     */
    private static int defaultSlop = 80;
    private Function1 clickAction;
    private float downX;
    private float downY;
    private int normalResId;
    private Function1 pressCallback;
    private int pressedResId;
    /**
     * When true, DOWN saves the current background, and every later restore puts that drawable
     * back instead of normalResId.
     */
    private boolean restoreDrawable;
    private Drawable savedBackground;
    /**
     * Largest distance in pixels, checked separately on x and y, that the finger may travel from
     * the down point and still count as a click.
     */
    private int slop;
    /**
     * onTouch returns this for DOWN, for in-slop MOVE and for every UP. Both constructors set it
     * to true.
     */
    private boolean consumeTouch;
    private Object tag;

    public static final class ClickTouchCompanion {
        private ClickTouchCompanion() {
        }

        public final int getDefaultSlop() {
            return ClickTouchListener.getDefaultSlop();
        }

        public final void setDefaultSlop(int slop) {
            ClickTouchListener.setDefaultSlop(slop);
        }

        public ClickTouchCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public ClickTouchListener(Function1 clickAction, int normalResId, int pressedResId) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        this.clickAction = clickAction;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        // Copies defaultSlop as it is now: 80, unless setDefaultSlop was called earlier.
        this.slop = defaultSlop;
        this.consumeTouch = true;
    }

    public static final int getDefaultSlop() {
        return defaultSlop;
    }

    public static final void setDefaultSlop(int slop) {
        defaultSlop = slop;
    }

    public final int getNormalResId() {
        return this.normalResId;
    }

    public final int getPressedResId() {
        return this.pressedResId;
    }

    public final Function1 getClickAction() {
        return this.clickAction;
    }

    public final Object getTag() {
        return this.tag;
    }

    public final int getSlop() {
        return this.slop;
    }

    public final float getDownX() {
        return this.downX;
    }

    public final float getDownY() {
        return this.downY;
    }

    public final boolean isConsumeTouch() {
        return this.consumeTouch;
    }

    public final void setDownX(float f) {
        this.downX = f;
    }

    public final void setDownY(float f) {
        this.downY = f;
    }

    /**
     * Unlike the three-argument constructor, this takes an explicit slop and a tag that is passed
     * to clickAction on each click.
     */
    public ClickTouchListener(Function1 clickAction, Object tag, int normalResId, int pressedResId, int slop) {
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
        this.clickAction = clickAction;
        this.tag = tag;
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        this.slop = slop;
        this.consumeTouch = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(event, "event");
        // The background is saved before it is replaced with pressedResId; saving it afterwards
        // would make every restore bring back the pressed look.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
            if (this.restoreDrawable) {
                this.savedBackground = v.getBackground();
            }
            if (this.pressCallback != null) {
                this.pressCallback.invoke(v);
            }
            v.setBackgroundResource(this.pressedResId);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Distances are truncated to int before the comparison. With slop 80, a move of 80.9
            // px becomes 80 and still counts as inside the box.
            int diffx = (int) Math.abs(this.downX - event.getX());
            int diffy = (int) Math.abs(this.downY - event.getY());
            if (diffx <= this.slop && diffy <= this.slop) {
                v.setBackgroundResource(this.pressedResId);
            } else {
                if (!this.restoreDrawable) {
                    v.setBackgroundResource(this.normalResId);
                } else {
                    v.setBackgroundDrawable(this.savedBackground);
                }
                // Returns false once the finger leaves the box. A later MOVE that comes back
                // inside sets the pressed background again.
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffx = (int) Math.abs(this.downX - event.getX());
            int diffy = (int) Math.abs(this.downY - event.getY());
            // A release outside the box runs no action and leaves the background as the last event
            // set it.
            if (diffx <= this.slop && diffy <= this.slop) {
                if (this.restoreDrawable) {
                    v.setBackgroundDrawable(this.savedBackground);
                } else {
                    v.setBackgroundResource(this.normalResId);
                }
                // performClick runs before clickAction.
                v.playSoundEffect(SoundEffectConstants.CLICK);
                v.performClick();
                this.clickAction.invoke(this.tag);
            }
        } else {
            if (!this.restoreDrawable) {
                v.setBackgroundResource(this.normalResId);
            } else {
                v.setBackgroundDrawable(this.savedBackground);
            }
            return false;
        }
        return this.consumeTouch;
    }
}
