/*
 * Upload completion callback for CheckUser. It requires the result passed to invoke to be non-null
 * but otherwise ignores it, and posts loadItem to the activity's UI thread so the shown item is
 * re-read from the local database.
 */
package com.selnevik.historytimeline;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

final class RefreshCallback extends Lambda implements Function1 {
    final CheckUser user;

    private static final void reload(CheckUser checkUser) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        checkUser.loadItem();
    }

    public final void onUploaded(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        CheckUser checkUser = this.user;
        checkUser.runOnUiThread(() -> reload(checkUser));
    }

    @Override
    public Object invoke(Object obj) {
        onUploaded(obj);
        return Unit.INSTANCE;
    }

    RefreshCallback(CheckUser checkUser) {
        super(1);
        this.user = checkUser;
    }
}
