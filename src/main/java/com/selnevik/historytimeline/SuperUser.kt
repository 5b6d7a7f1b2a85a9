/*
 * From onCreate, sets the language to "eng", starts Main with the "2" and "noSuperUser" extras and
 * closes itself at once. onResume puts two counts into a button and a label, both read from the
 * database opened in onCreate.
 */
package com.selnevik.historytimeline

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.selnevik.historytimeline.UIHelp.MTextView
import app.prefs.AppPreferences
import app.prefs.AppUtils
import app.prefs.DbHelper

class SuperUser : Activity() {

    private var database: DbHelper? = null
    private val userId: Long = 17592

    /**
     * Opens a cursor over all entries only to read its row count, then closes it.
     */
    private fun countEntries(): Int {
        val cursor = database!!.getAllEntries()!!
        val count = cursor.count
        cursor.close()
        return count
    }

    private fun countRemaining(): Int {
        return database!!.countRemaining(userId)
    }

    private fun launchMainWithEnglish() {
        val settings = AppPreferences(this)
        settings.setLanguage("eng")
        val next = Intent(this, Main::class.java)
        next.putExtra("2", true)
        next.putExtra("noSuperUser", true)
        startActivity(next)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = DbHelper(this)
        database!!.open()
        launchMainWithEnglish()
        this.finish()
    }

    override fun onResume() {
        super.onResume()
        // The remaining count for userId is both logged and shown in the button text.
        val remaining = countRemaining()
        AppUtils.logDebug("COUNT getCountGermanRemaining: $remaining")
        val btn = findViewById<Button>(R.id.btnNewGerman)
        btn.text = "Copy German ($remaining)"

        val count = countEntries()
        findViewById<MTextView>(R.id.txtCount).text = "Total: $count"
    }
}
