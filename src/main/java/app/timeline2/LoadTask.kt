package app.timeline2

import android.os.AsyncTask

/**
 * TimelineLoader's background load of a shown page: ends the loading sweep, hands the bars near
 * the page's start position to the UI thread one by one (they fade in there), then turns on
 * filling so that the rest appear as the page is scrolled.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class LoadTask(private val controller: TimelineLoader) : AsyncTask<Void, Any, Void>() {

    override fun doInBackground(vararg params: Void?): Void? {
        controller.runInBackground()
        val page = controller.navigator?.viewArea ?: return null
        for (item in page.itemsNear(page.offset)) {
            if (isCancelled) break
            publishProgress(item)
        }
        return null
    }

    override fun onProgressUpdate(vararg values: Any?) {
        val item = values[0] as ConfigStore
        if (!isCancelled && item.itemView == null) controller.addView(item.createView())
    }

    override fun onPostExecute(result: Void?) {
        controller.startFill()
    }
}
