package com.selnevik.historytimeline.Helpers;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import timeline.cloud.CloudHistorySync;

import app.sync.HistorySync;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selnevik.historytimeline.Main;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SyncWorker extends Worker {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public static final class Companion {
        private Companion() {
        }

        public final void enqueue(Context context, Data.Builder builder, String str) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            Intrinsics.checkNotNullParameter(builder, "dataBuilder");
            Intrinsics.checkNotNullParameter(str, "tag");
            WorkManager instance = WorkManager.getInstance(context);
            Intrinsics.checkNotNullExpressionValue(instance, "getInstance(ctx)");
            OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(builder.build()).build();
            instance.enqueueUniqueWork(str, ExistingWorkPolicy.KEEP, build);
            AppUtils.INSTANCE.logDebug("" + "ENQUEYE");
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public SyncWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        Intrinsics.checkNotNullParameter(context, "appContext");
        Intrinsics.checkNotNullParameter(workerParameters, "workerParams");
    }

    /** Kotlin callers write SyncWorker.enqueue(ctx, data, tag). */
    public static void enqueue(Context context, Data.Builder builder, String str) {
        Companion.enqueue(context, builder, str);
    }

    @Override
    public ListenableWorker.Result doWork() {
        runSync();
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success()");
        return success;
    }

    public final void runSync() {
        CloudHistorySync.Companion companion = CloudHistorySync.companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        CloudHistorySync cloudHistorySync = new CloudHistorySync(applicationContext);
        if (getInputData().getBoolean("FETCH_ITEMS", false)) {
            int maxLines = CloudHistorySync.companion.getMaxLines();
            boolean z = getInputData().getBoolean("SUPERUSER", false);
            Context applicationContext2 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
            String lastDateFetch = new AppPreferences(applicationContext2).getLastDateFetch();
            if (Main.companion.isTestBuild() && Intrinsics.areEqual(lastDateFetch, "2025-01-08 12:55:00")) {
                lastDateFetch = AppUtils.INSTANCE.getDefaultDate();
            }
            Intrinsics.checkNotNull(lastDateFetch);
            // the last parameter (fetchUnchecked) takes its default value
            cloudHistorySync.fetchItems(0L, lastDateFetch, maxLines, z, false);
        } else if (getInputData().getBoolean("START_SYNC", false)) {
            HistorySync.RequestHelper companion3 = HistorySync.RequestHelper;
            Context applicationContext3 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext3, "applicationContext");
            HistorySync historySync = new HistorySync(applicationContext3);
            historySync.performSync();
        }
    }
}
