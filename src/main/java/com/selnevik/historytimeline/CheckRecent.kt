package com.selnevik.historytimeline

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import app.prefs.AppUtils

class CheckRecent : Check() {


    override fun refresh() {
        super.refresh()
    }

    /**
     * Loads the most recent item for the current filter and search mode. Views are rebound even
     * when nothing is found or dbHelper is null, so currentItem may be null.
     */
    override fun loadItem() {
        currentItem = dbHelper?.loadRecentItem(filter, searchMode)
        AppUtils.logDebug("xxxLOAD RECENT ITEM " + currentItem?.title)

        bindItemViews()
    }

    override fun attachClickListeners() {
        super.attachClickListeners()
        findViewById<Button>(R.id.btnCreate).apply {
            visibility = View.VISIBLE
            setOnClickListener { startActivity(Intent(this@CheckRecent, Create::class.java)) }
        }
        findViewById<Button>(R.id.btnNext).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                dbHelper?.bumpRecent()
                Intent(this@CheckRecent, Create::class.java)
            }
        }
    }

    /**
     * Shows matching over total, e.g. 12 matching of 40 gives "12 / 40".
     */
    override fun updateCountView() {
        val c = dbHelper?.countMatching(searchMode)
        val c2 = dbHelper?.countTotal(searchMode)
        val toShow = "" + c!!.toString() + " / " + c2
        if (pageCountView != null) {
            pageCountView!!.text = toShow
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

}
