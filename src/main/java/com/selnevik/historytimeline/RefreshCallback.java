package com.selnevik.historytimeline;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

final class RefreshCallback extends Lambda implements Function1 {
    final CheckUser user;

    private static final void invoke$lambda$0(CheckUser checkUser) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        checkUser.loadItem();
    }

    public final void onItemsFetched(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        CheckUser checkUser = this.user;
        checkUser.runOnUiThread(() -> invoke$lambda$0(checkUser));
    }

    @Override
    public Object invoke(Object obj) {
        onItemsFetched(obj);
        return Unit.INSTANCE;
    }

    RefreshCallback(CheckUser checkUser) {
        super(1);
        this.user = checkUser;
    }
}
