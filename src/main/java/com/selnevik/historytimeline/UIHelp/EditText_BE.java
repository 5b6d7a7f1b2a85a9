/*
 * Edit field that reports each back-key release to one registered callback and still passes the
 * key on to the normal pre-IME handling.
 */
package com.selnevik.historytimeline.UIHelp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EditText_BE extends AppCompatEditText {
    /**
     * Null until setOnImeBackListener is called; until then back presses are only passed through.
     */
    private Function1 imeBackListener;

    public final void setOnImeBackListener(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.imeBackListener = listener;
    }

    public EditText_BE(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        // A null AttributeSet is rejected, so this view needs an attribute set, as layout
        // inflation supplies.
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The listener fires once per back press, on release. onKeyPreIme sees the key before the
        // soft keyboard consumes it. The listener gets null.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.imeBackListener != null) {
            this.imeBackListener.invoke(null);
        }
        // The super call always runs, so the return value and the keyboard's own back handling are
        // the same whether or not a listener is set.
        return super.onKeyPreIme(keyCode, event);
    }
}
