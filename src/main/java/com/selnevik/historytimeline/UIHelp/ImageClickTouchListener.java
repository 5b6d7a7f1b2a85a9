/*
 * Click listener for image views. It swaps the ImageView's image between normalResId and
 * pressedResId instead of changing the background. It uses the same slop rule and the same return
 * values as the parent. It reads and writes the parent's down point through the accessors and
 * never uses a saved drawable.
 */
package com.selnevik.historytimeline.UIHelp;

import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ImageClickTouchListener extends ClickTouchListener {
    public ImageClickTouchListener(Function1 clickAction, int normalResId, int pressedResId) {
        super(clickAction, normalResId, pressedResId);
        Intrinsics.checkNotNullParameter(clickAction, "clickAction");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkNotNullParameter(v, "view");
        Intrinsics.checkNotNullParameter(event, "event");
        // Throws ClassCastException if the listener is attached to a view that is not an
        // ImageView.
        ImageView imgView = (ImageView) v;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setDownX(event.getX());
            setDownY(event.getY());
            imgView.setImageResource(getPressedResId());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int diffx = (int) Math.abs(getDownX() - event.getX());
            int diffy = (int) Math.abs(getDownY() - event.getY());
            // Leaving the box on either axis restores the normal image and returns false. A later
            // MOVE back inside shows the pressed image again.
            if (diffx > getSlop() || diffy > getSlop()) {
                imgView.setImageResource(getNormalResId());
                return false;
            }
            imgView.setImageResource(getPressedResId());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffx = (int) Math.abs(getDownX() - event.getX());
            int diffy = (int) Math.abs(getDownY() - event.getY());
            // A release within slop px clicks, as a MOVE at that distance keeps the pressed image.
            // clickAction runs before performClick here.
            if (diffx <= getSlop() && diffy <= getSlop()) {
                imgView.setImageResource(getNormalResId());
                imgView.playSoundEffect(SoundEffectConstants.CLICK);
                getClickAction().invoke(getTag());
                imgView.performClick();
            }
        } else {
            imgView.setImageResource(getNormalResId());
            return false;
        }
        return isConsumeTouch();
    }
}
