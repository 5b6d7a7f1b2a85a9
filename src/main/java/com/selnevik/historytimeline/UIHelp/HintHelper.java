package com.selnevik.historytimeline.UIHelp;

import com.selnevik.historytimeline.R;

import app.prefs.AppPreferences;
import app.prefs.AppUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows each hint type as a one-time dialog until the user confirms it.
 */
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
        AppUtils instance = AppUtils.instance;
        MessageDialogHelper dialogHelper = new MessageDialogHelper(act, instance.getLongerSide(act));
        dialogHelper.createDialog("", msg, new HintDismissCallback(cfg, hint, dialogHelper), null);
        dialogHelper.show();
    }

    /**
     * Returns false only when the hint is already marked shown. True means it was shown or
     * scheduled, even if it is later skipped because act is null or finishing.
     */
    public final boolean scheduleHint(final Activity act, final AppPreferences cfg, final HintType hint, int delaySec) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(hint, "hint");
        if (cfg.isHintShown(hint)) {
            return false;
        }
        // Checked when the runnable runs, not when it is scheduled, so an activity that finishes
        // during the delay gets no dialog.
        Runnable showHint = () -> {
            Intrinsics.checkNotNullParameter(cfg, "$cfg");
            Intrinsics.checkNotNullParameter(hint, "$hint");
            if (act != null && !act.isFinishing()) {
                INSTANCE.showHint(act, cfg, hint);
            }
        };
        if (delaySec <= 0) {
            // With no delay this runs right away on the calling thread.
            showHint.run();
            return true;
        }
        else {
            // Seconds become milliseconds, e.g. 3 becomes 3000. Posting to the main looper runs
            // the dialog on the UI thread. Scheduling again before confirmation can show the same
            // hint twice.
            new Handler(Looper.getMainLooper()).postDelayed(showHint, delaySec * 1000);
        }
        return true;
    }

    private final void showHint(Activity act, AppPreferences cfg, HintType hint) {
        String msg;
        switch (hint) {
            case LeadersNotLifeSpan:
                Intrinsics.checkNotNull(act);
                String string = act.getString(R.string.HintLeadersNotLifeSpan);
                Intrinsics.checkNotNull(string);
                msg = string;
                break;
            case ClickOnTopBar:
                Intrinsics.checkNotNull(act);
                String string2 = act.getString(R.string.HintCLickOnTopBar);
                Intrinsics.checkNotNull(string2);
                msg = string2;
                break;
            case ZoomOutForOverview:
                Intrinsics.checkNotNull(act);
                String string3 = act.getString(R.string.HintZoomOutForOverview);
                Intrinsics.checkNotNull(string3);
                msg = string3;
                break;
            case MiddleChronology:
                Intrinsics.checkNotNull(act);
                String string4 = act.getString(R.string.HintMiddleChronology);
                Intrinsics.checkNotNull(string4);
                msg = string4;
                break;
            case WarningShowOnlyImportantEvents:
                Intrinsics.checkNotNull(act);
                String string5 = act.getString(R.string.WarningShowOnlyImportantEvents);
                Intrinsics.checkNotNull(string5);
                msg = string5;
                break;
            case WarningListContainsUnimportant:
                Intrinsics.checkNotNull(act);
                String string6 = act.getString(R.string.WarningListContainsUnimportant);
                Intrinsics.checkNotNull(string6);
                msg = string6;
                break;
            case SlideInFromLeftToOpenMenu:
                Intrinsics.checkNotNull(act);
                String string7 = act.getString(R.string.SlideInFromLeftToOpenMenu);
                Intrinsics.checkNotNull(string7);
                msg = string7;
                break;
            default:
                msg = "";
                break;
        }
        // An empty message opens no dialog.
        if (AppUtils.instance.isNotEmpty(msg)) {
            showHintDialog(hint, act, cfg, msg);
        }
    }
}
