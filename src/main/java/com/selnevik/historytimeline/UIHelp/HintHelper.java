/*
 * Shows one-time hint dialogs. scheduleHint does nothing and returns false when the preferences
 * already mark the hint as shown. Otherwise it runs a task now, or later on the main thread. That
 * task checks that the activity still exists and is not finishing, loads the hint's string
 * resource and opens a MessageDialogHelper dialog. The dialog's confirm callback marks the hint
 * shown and closes the dialog. The flag is set only on confirm, so a hint scheduled again before
 * the user confirms it can appear twice.
 */
package com.selnevik.historytimeline.UIHelp;

import com.selnevik.historytimeline.R;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public final class HintHelper {
    public static final HintHelper INSTANCE = new HintHelper();

    public enum HintType {
        LeadersNotLifeSpan,
        ClickOnTopBar,
        ZoomOutForOverview,
        MiddleChronology,
        WarningShowOnlyImportantEvents,
        WarningListContainsUnimportant,
        SlideInFromLeftToOpenMenu
    }

    private HintHelper() {
    }

    private final void showHintDialog(HintType hint, Activity act, AppPreferences cfg, String msg) {
        MessageDialogHelper dialogHelper = new MessageDialogHelper(act, AppUtils.instance.getLongerSide(act));
        // The callback is created after the helper because it needs that helper instance in order
        // to dismiss it.
        dialogHelper.createDialog("", msg, new HintDismissCallback(cfg, hint, dialogHelper), null);
        dialogHelper.show();
    }

    /**
     * Returns true whenever the hint is not yet marked shown. This includes cases where act is
     * null or the activity finishes before the task runs, and no dialog appears.
     */
    public final boolean scheduleHint(final Activity act, final AppPreferences cfg, final HintType hint, int delaySec) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(hint, "hint");
        if (cfg.isHintShown(hint)) {
            return false;
        }
        Runnable showHint = () -> {
            Intrinsics.checkNotNullParameter(cfg, "$cfg");
            Intrinsics.checkNotNullParameter(hint, "$hint");
            // This check happens when the task runs, not when it is scheduled, because the
            // activity can finish during the delay.
            if (act != null && !act.isFinishing()) {
                INSTANCE.showHint(act, cfg, hint);
            }
        };
        // A delay of zero or less runs the task at once on the calling thread. A positive delay
        // posts it to the main looper in milliseconds; for example, delaySec 3 posts it with 3000.
        if (delaySec <= 0) {
            showHint.run();
            return true;
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(showHint, delaySec * 1000);
        }
        return true;
    }

    private final void showHint(Activity act, AppPreferences cfg, HintType hint) {
        String msg;
        // Each enum value maps to one string resource. An empty message, from the default branch
        // or from an empty resource, leads to no dialog because of the isNotEmpty check below.
        switch (hint) {
            case LeadersNotLifeSpan:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.HintLeadersNotLifeSpan);
                break;
            case ClickOnTopBar:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.HintCLickOnTopBar);
                break;
            case ZoomOutForOverview:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.HintZoomOutForOverview);
                break;
            case MiddleChronology:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.HintMiddleChronology);
                break;
            case WarningShowOnlyImportantEvents:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.WarningShowOnlyImportantEvents);
                break;
            case WarningListContainsUnimportant:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.WarningListContainsUnimportant);
                break;
            case SlideInFromLeftToOpenMenu:
                Intrinsics.checkNotNull(act);
                msg = act.getString(R.string.SlideInFromLeftToOpenMenu);
                break;
            default:
                msg = "";
                break;
        }
        if (AppUtils.instance.isNotEmpty(msg)) {
            showHintDialog(hint, act, cfg, msg);
        }
    }
}
