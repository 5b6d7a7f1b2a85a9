/*
 * Text view that sets the typeface FontProvider supplies for the context, in normal style, as soon
 * as it is constructed.
 */
package com.selnevik.historytimeline.UIHelp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.prefs.FontProvider;

import kotlin.jvm.internal.Intrinsics;

public final class MTextView extends AppCompatTextView {
    public MTextView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        applyFont(context);
    }

    /**
     * Both constructors call this, so every instance starts with the FontProvider typeface.
     */
    public final void applyFont(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Typeface.NORMAL requests the regular style of that typeface. Calling this again later
        // applies whatever typeface the provider returns at that time.
        setTypeface(FontProvider.INSTANCE.getTypeface(ctx), Typeface.NORMAL);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        applyFont(context);
    }
}
