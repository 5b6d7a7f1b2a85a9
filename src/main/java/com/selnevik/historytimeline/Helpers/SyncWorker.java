/*
 * Runs one background sync pass through WorkManager and picks its job from boolean flags in the
 * input data. Companion.enqueue, also reachable through the static enqueue, builds a one-time
 * request from the caller's Data.Builder. It enqueues that request as unique work under the given
 * tag with KEEP. doWork calls runSync and then reports success.
 */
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
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The tag is the unique work name. With KEEP, a call made while earlier work of that name
         * is still unfinished is dropped, and its input data goes unused.
         */
        public final void enqueue(Context context, Data.Builder builder, String tag) {
            Intrinsics.checkNotNullParameter(context, "ctx");
            Intrinsics.checkNotNullParameter(builder, "dataBuilder");
            Intrinsics.checkNotNullParameter(tag, "tag");
            WorkManager instance = WorkManager.getInstance(context);
            Intrinsics.checkNotNullExpressionValue(instance, "getInstance(ctx)");
            OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(builder.build()).build();
            instance.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, build);
            AppUtils.INSTANCE.logDebug("ENQUEYE");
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
    public static void enqueue(Context context, Data.Builder builder, String tag) {
        Companion.enqueue(context, builder, tag);
    }

    /**
     * Returns success whatever runSync did; an exception thrown by runSync propagates out of
     * doWork instead.
     */
    @Override
    public ListenableWorker.Result doWork() {
        runSync();
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success()");
        return success;
    }

    /**
     * FETCH_ITEMS takes precedence. When both flags are true only the fetch runs, and when neither
     * is set the worker does nothing.
     */
    public final void runSync() {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        CloudHistorySync cloudHistorySync = new CloudHistorySync(applicationContext);
        if (getInputData().getBoolean("FETCH_ITEMS", false)) {
            int maxLines = CloudHistorySync.companion.getMaxLines();
            boolean superuser = getInputData().getBoolean("SUPERUSER", false);
            String lastDateFetch = new AppPreferences(applicationContext).getLastDateFetch();
            // In a test build, one specific stored fetch date is replaced by the default date from
            // AppUtils, so the fetch starts from that default.
            if (Main.companion.isTestBuild() && Intrinsics.areEqual(lastDateFetch, "2025-01-08 12:55:00")) {
                lastDateFetch = AppUtils.INSTANCE.getDefaultDate();
            }
            Intrinsics.checkNotNull(lastDateFetch);
            // the last parameter (fetchUnchecked) takes its default value
            cloudHistorySync.fetchItems(0L, lastDateFetch, maxLines, superuser, false);
        } else if (getInputData().getBoolean("START_SYNC", false)) {
            HistorySync historySync = new HistorySync(applicationContext);
            historySync.performSync();
        }
    }
}
