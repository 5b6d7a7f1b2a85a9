/*
 * Downloads history items from the cloud in batches on a background thread. It then splits the
 * main "data" database into one database per language and opens Main. onCreate checks the network
 * and reads intent extras that set the batch size and the super-user flag, then calls
 * importNextBatch. That method repeats itself until progress reaches maxRows. It then switches to
 * the UI thread only to start a second background job that copies "eng" and then "ger" items and
 * finally runs onFinish. Without a network the activity shows a toast and closes after one second.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast
import timeline.cloud.CloudHistorySync
import com.selnevik.historytimeline.UIHelp.MTextView
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper
import app.prefs.FontProvider

class Loading : Activity() {

    private var database: DbHelper? = null

    private var settings: AppPreferences? = null

    /**
     * Items requested per fetch. The default of maxRows means a single fetch reaches the end of
     * the import.
     */
    private var batchSize = maxRows

    private var progress = 0

    private var superUser = false

    private var startTime: Long = 0

    private val onFinish: Runnable = Runnable { openMain() }

    /**
     * Each call fetches one batch and adds batchSize to progress, then calls itself again until
     * progress is at least maxRows. With batchSize 1000 that takes 100 fetches (progress 1000,
     * 2000, up to 100000). With the default it takes one.
     */
    fun importNextBatch() {
        AppUtils.runInBackground {
            val end = AppUtils.getCurrentDate()
            val cloudHistorySync = CloudHistorySync(this)
            cloudHistorySync.fetchItems(0L, end, batchSize, superUser, false)
            setImportProgress(progress + batchSize)
            if (progress < maxRows) {
                importNextBatch()
            } else {
                postImport()
            }
        }
    }

    private fun postImport() {
        runOnUiThread { importInBackground() }
    }

    /**
     * Reads all items of lang from "data" and closes it, then writes them into data_<lang>.
     * DbHelper.prepare is called before each of the two helpers is created.
     */
    private fun importSplit(lang : String) {

        // copy the items of one language from data.db into data_<lang>.db

        DbHelper.prepare()
        var dbLoad = DbHelper(this, "data")
        database = dbLoad
        dbLoad.open()
        AppUtils.logDebug(" TOTAL DB COUNT: " + database!!.count())
        var all = database!!.loadItems(lang)
        AppUtils.logDebug("CreateSplit $lang COUNT: " + all.size)
        database!!.close()

        val dbName = "data_" + lang
        DbHelper.prepare()
        var dbSave = DbHelper(this, dbName)
        dbSave.open()
        dbSave.beginImport()
        var dbCount = 0
        all.forEach {
            dbCount++
            dbSave.insertItem(it,true)
            // Logs every 100th copied item, for example items 100, 200 and 300.
            if (dbCount % 100 == 0) {
                AppUtils.logDebug("${dbCount}_DB split $lang cloudID: ${it.cloudId}")
            }
        }
        dbSave.close()
    }

    private fun importAllLanguages() {
        importSplit("eng")
        importSplit("ger")

        // reopen the main database
        database = DbHelper(this, "data")
        // importSplit left database pointing at the closed "data" helper, so a fresh one is opened
        // before Main starts.
        database!!.open()
        onFinish.run()
    }

    companion object {
        val maxRows = 100000
    }

    private fun showNoInternet() {
        val text = getString(R.string.NoInternetConnection)
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(this, text, duration)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        // Waits 1000 ms so the toast is visible before the activity closes.
        Handler().postDelayed({
            runOnUiThread { this.finish() }
        }, 1000)
    }

    private fun importInBackground() {
        AppUtils.runInBackground { importAllLanguages() }
    }

    private fun openMain() {
        val next = Intent(this, Main::class.java)
        // CLEAR_TASK together with NEW_TASK makes Main the root of a fresh task, so Back cannot
        // return to this screen.
        next.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        startActivity(next)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        val database = DbHelper(this)
        this.database = database
        database.open()
        settings = AppPreferences(this)
        val root = findViewById<View>(R.id.rlayLoadingRoot)
        root.setBackgroundResource(R.color.bc_wall_brown)
        val txtLoad = findViewById<MTextView>(R.id.txtLoad)
        val font: Typeface = FontProvider.getFont(this)
        if (AppUtils.isTabletSized(this)) {
            txtLoad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        }
        txtLoad.typeface = font
        if (!AppUtils.isNetworkAvailable(this)) {
            showNoInternet()
        } else {
            if (intent.hasExtra("qualityTesting")) {
                // With this extra the import takes 100 rounds of 1000 instead of a single one.
                batchSize = 1000
            }
            if (intent.hasExtra("SUPERUSER")) {
                superUser = true
            }
            // The last-server-load mark is stored when the import starts, not when it ends.
            settings?.setLastServerLoad()
            startTime = System.currentTimeMillis()

            importNextBatch()
        }
    }

    fun getBatchSize() = batchSize

    fun getProgress() = progress

    fun isSuperUser() = superUser

     fun setImportProgress(processed: Int) {
        progress = processed
    }
}
