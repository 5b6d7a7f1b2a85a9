/*
 * Confirm callback for a hint dialog: it stores the hint as shown in the preferences, so
 * scheduleHint skips that hint from then on, and then dismisses the dialog.
 */
package com.selnevik.historytimeline.UIHelp;

import app.prefs.AppPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HintDismissCallback extends Lambda implements Function1 {
    final AppPreferences cfg;
    final HintHelper.HintType hint;
    final MessageDialogHelper msgDialog;

    HintDismissCallback(AppPreferences cfg, HintHelper.HintType hint, MessageDialogHelper msgDialog) {
        super(1);
        this.cfg = cfg;
        this.hint = hint;
        this.msgDialog = msgDialog;
    }

    /**
     * The argument is ignored.
     */
    public final void onConfirm(Object obj) {
        this.cfg.setHintShown(this.hint);
        this.msgDialog.dismiss();
    }

    @Override
    public Object invoke(Object p1) {
        onConfirm(p1);
        return Unit.INSTANCE;
    }
}
