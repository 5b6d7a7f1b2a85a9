/*
 * Walks existing history events in cloud-id order and lets the user create a German copy of each
 * through the inherited Create form. onCreate fetches items in the background, then loadNextItem
 * picks the next source event into currentItem using findNextGermanItem. saveItem builds the copy
 * and persistItem uploads it, keeping it in pendingItem. handleResult then advances
 * config.cloudId, which is the shared progress marker, updates the counters and the local store,
 * and loads the next event.
 */
package com.selnevik.historytimeline

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import timeline.cloud.CloudHistorySync
import com.selnevik.historytimeline.UIHelp.MessageDialogHelper
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.timeline.HistoryEvent

class CopyForGerman : Create() {

    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var counterView: TextView? = null
    private var hiddenView: TextView? = null
    internal var btnWikiLink: View? = null
    internal var btnPasteWikiLink: View? = null
    internal var btnSkip: View? = null
    /**
     * Source event being translated; its cloud id becomes the copy's parentLangId and is where
     * skipItem moves progress.
     */
    private var currentItem: HistoryEvent? = null
    /**
     * Copy awaiting its upload result; set by persistItem, read by handleResult and cleared after
     * every result.
     */
    private var pendingItem: HistoryEvent? = null


    override fun bindViews() {
        super.bindViews()
        titleView = findViewById<TextView>(R.id.tvTitle)
        subtitleView = findViewById<TextView>(R.id.tvSubtitle)
        counterView = findViewById<TextView>(R.id.tvNumberGerman)
        hiddenView = findViewById<TextView>(R.id.tvHidden)

        counterView?.text = config!!.cloudId.toString()
        hiddenView?.visibility = View.GONE

        btnSkip = findViewById(R.id.btnSkip)
        btnWikiLink = findViewById(R.id.btnWikiLink)
        btnPasteWikiLink = findViewById(R.id.btnPasteWikiLink)

        titleView?.visibility = View.VISIBLE
        subtitleView?.visibility = View.VISIBLE
        btnSkip?.visibility = View.VISIBLE
        btnWikiLink?.visibility = View.VISIBLE
        btnPasteWikiLink?.visibility = View.VISIBLE
        btnWikiLink?.setOnClickListener {
            val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(buildWikiUrl()))
            startActivity(urlIntent)
        }
        btnPasteWikiLink?.setOnClickListener { fillFromWikiUrl() }
        btnSkip?.setOnClickListener { showSkipDialog() }

        badButton?.visibility = View.GONE
    }

    /**
     * Left empty: the form is filled by loadNextItem, not from intent extras.
     */
    public override fun loadIntentExtras() {

    }

    public override fun persistItem(itemToCreate: HistoryEvent) {
        // An invalid item is neither stored nor uploaded, and pendingItem stays as it was.
        if (!isValidItem(itemToCreate)) {
            Toast.makeText(this@CopyForGerman, getString(R.string.ltcm006), Toast.LENGTH_SHORT).show()
            return
        }
        pendingItem = itemToCreate
        // Stored locally before the upload outcome is known; after a full OK result, handleResult
        // stores it again with the new cloud id.
        if (Main.keepLocalCopy()) {
            database!!.storeItem(itemToCreate, false)
        }
        // The callback result is treated as a String and handled on the UI thread because
        // handleResult updates views.
        CloudHistorySync(this).uploadItemAsync(itemToCreate, false) { result ->
            val resultText = result as String
            runOnUiThread { handleResult(resultText) }
        }
    }

    override fun saveItem() {// persist item for current cloud
        val itemToCreate = buildItemFromForm().apply {
            language = GERMAN_LANG
            // Links the copy to its source event, so currentItem must already have been loaded by
            // loadNextItem.
            parentLangId = currentItem!!.cloudId
        }
        AppUtils.logDebug("ASSEMBLE ITEM cloudID: " + currentItem!!.cloudId)

        persistItem(itemToCreate)
    }

    public override fun fillFromWikiUrl() {
        val clipText = AppUtils.getClipboardText(this)
        if (AppUtils.isNotEmpty(clipText) && clipText.startsWith("http")) {
            val link = clipText.replace(".m.", ".")
            linkEdit?.setText(link)
            if (!AppUtils.isNotEmpty(titleEdit!!.text.toString())) {
                var titleFromClipBoard = link.replace("https://de.wikipedia.org/wiki/", "")
                titleFromClipBoard = titleFromClipBoard.replace("https://de.m.wikipedia.org/wiki/", "")
                titleFromClipBoard = titleFromClipBoard.replace("_", " ")
                if (AppUtils.isNotEmpty(titleFromClipBoard)) {
                    titleEdit!!.setText(titleFromClipBoard)
                }
            }
        }
    }


    private fun buildWikiUrl(): String {
        val linkText = linkEdit?.text.toString()
        val titleText = titleEdit?.text.toString()
        if (!AppUtils.isNotEmpty(linkText)) {
            val wikiBase = "https://en.wikipedia.org/wiki/"
            return wikiBase + titleText
        } else {
            var link = linkText
            if (linkText.startsWith("https://en.m")) {
                link = linkText.replace("https://en.m", "https://en")
            }
            if (link.startsWith("https://de.m")) {
                link = link.replace("https://de.m", "https://de")
            }
            return link
        }
    }

    /**
     * "RESULT NOT OK" keeps newId at 0; any other text is parsed as the id. A result starting with
     * "OK" bumps the item counter and clears the form. Only one without "NOT" also moves
     * config.cloudId to the source's id, stores the copy with newId and loads the next event.
     * Every other result leaves the same source on screen.
     */
    private fun handleResult(result: String) {
        var newId: Long = 0
        if (result != "RESULT NOT OK") {
            newId = AppUtils.parseLongOrZero(result)
        }
        Toast.makeText(this@CopyForGerman, "RESULT: " + result, Toast.LENGTH_SHORT).show()
        if (result.startsWith("OK")) {
            config?.updateItemCounter()
            resetForm()
            if (!result.contains("NOT")) {
                if (pendingItem != null) config?.cloudId = pendingItem!!.parentLangId
                config?.updateGermanCounter()
                updateLeftTodayLabel()
                if (pendingItem != null) {
                    pendingItem!!.cloudId = newId
                    database?.storeItem(pendingItem!!, false)
                }

                loadNextItem()
            }
        }
        pendingItem = null
    }

    private fun loadNextItem() {
        currentItem = findNextGermanItem()
        // No further event was found, so the activity reports it, clears the form and closes.
        if (currentItem == null) {
            AppUtils.logDebug("LOAD ITEM IS NULL")
            Toast.makeText(this@CopyForGerman, "All German items created", Toast.LENGTH_SHORT).show()
            resetForm()
            finish()
            return
        }
        AppUtils.logDebug("CURRENT ITEM CLOUD ID " + currentItem)
        titleView?.text = currentItem!!.title
        subtitleView?.text = currentItem!!.description

        // After bindItem, the position and order fields take the source's wobble values, and title
        // and subtitle are cleared for the German text.
        bindItem(currentItem!!)
        positionEdit?.setText(currentItem!!.startWobble.toString())
        orderEdit?.setText(currentItem!!.endWobble.toString())

        titleEdit?.setText("")
        subtitleEdit?.setText("")
        pendingAdd = false
        updateLeftTodayLabel()
    }

    private fun updateLeftTodayLabel() {
        val createdToday = config!!.itemsCreatedToday
        // For example, a daily limit of 50 with 12 created today shows "Left today: 38".
        val leftToday = getDailyItemLimit() - createdToday
        leftTodayView?.text = "Left today: " + leftToday.toString()
    }

    private fun showSkipDialog() {
        val helper = MessageDialogHelper(this, AppUtils.getLongerSide(this))
        helper.createDialog("SKIP GERMAN CREATION FOR THIS ITEM?", "",
                {
                    skipItem()
                    helper.dismiss()
                },
                {
                    helper.dismiss()
                })
        helper.show()
    }

    private fun skipItem() {
        // Moves progress past this source without creating a copy or changing the counters.
        config?.cloudId = currentItem!!.cloudId
        loadNextItem()
    }

    /**
     * The scan starts one past the larger of config.cloudId and 18484, so a stored 100 gives a
     * first probe at 18485. It advances while no item exists at the id or the id is taken, for at
     * most 5000 steps. At every 500th empty id, it returns null when hasItemsAfter reports nothing
     * later. At the step limit, whatever sits at the last id, possibly null, is returned.
     */
    fun findNextGermanItem(): HistoryEvent? {
        var currCloudID = config!!.cloudId
        if (currCloudID < 18484L) {
            currCloudID = 18484L
        }

        AppUtils.logDebug("CURRENT CLOUDID GERMAN COPY START: $currCloudID")
        currCloudID += 1
        var found = database!!.findItemByCloudId(currCloudID)
        if (found == null) {
            AppUtils.logDebug(":::qwqq item is nulll")
        }

        // advance until an item exists whose cloud id is not taken yet
        var count = 0
        while (((found == null) || database!!.isCloudIdTaken(currCloudID)) && count < 5000) {
            count++
            currCloudID += 1
            AppUtils.logDebug("CURR $currCloudID")

            found = database!!.findItemByCloudId(currCloudID)
            if (found == null && (currCloudID % 500 == 0L)) {
                val isEndOfJson = database!!.hasItemsAfter(currCloudID) == false
                if (isEndOfJson) return null
            }
        }

        found?.parentLangId = currCloudID
        AppUtils.logDebug("CURRENT CLOUDID GERMAN COPY FINAL: $currCloudID")
        return found
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fetch runs off the UI thread, and the first item loads only after it finishes.
        // getLastDateFetch must return a stored date.
        val task = {
            val sync = CloudHistorySync(this@CopyForGerman)
            val lastDate = AppPreferences(this@CopyForGerman).getLastDateFetch()!!
            sync.fetchItems(0L, lastDate, 5000, true, false)
            runOnUiThread {
                loadNextItem()
            }
        }
        AppUtils.runInBackground(task)


    }


    companion object {


        /**
         * Language code set on every copy built by saveItem.
         */
        private val GERMAN_LANG = "ger"
    }
}
