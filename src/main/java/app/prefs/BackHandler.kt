package app.prefs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.selnevik.historytimeline.R
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper

/**
 * The one-time "how do you like the app?" prompt on leaving the main screen. Main consults it on
 * Back while the prompt was never shown; handle returns true when it used the back press up.
 */
class BackHandler(private val activity: Activity) {

    private val settings = AppPreferences(activity)

    fun handle(arg: Any?): Boolean {
        if (settings.wasFeelingsShown()) return false
        val helper = MessageDialogHelper(activity, activity.resources.displayMetrics.widthPixels)
        helper.createDialog(
            activity.getString(R.string.FeelingsTitle), activity.getString(R.string.FeelingsMessage),
            { _ -> helper.dismiss(); openStorePage() }, { _ -> helper.dismiss() }
        )
        helper.show()
        // Shown once, whichever button is used.
        settings.markFeelingsAboutAppShown()
        return true
    }

    private fun openStorePage() {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
            )
        }
    }
}
