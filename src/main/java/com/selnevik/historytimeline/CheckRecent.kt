/*
 * Shows one recent database item at a time on the Check screen. loadItem asks the database helper
 * for the recent item that matches the current filter and search mode, stores it as the current
 * item and binds the views. The Next button calls bumpRecent before reloading, and Create opens
 * the Create screen.
 */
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

    override fun loadItem() {
        setCurrentItem(getDbHelper()?.loadRecentItem(getFilter(), getSearchMode()))
        AppUtils.logDebug("xxxLOAD RECENT ITEM " + getCurrentItem()?.title)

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
                // bumpRecent runs first so the following loadRecentItem query sees the helper's
                // updated state.
                getDbHelper()?.bumpRecent()
                loadItem()
            }
        }
    }

    override fun updateCountView() {
        val matching = getDbHelper()?.countMatching(getSearchMode())
        val total = getDbHelper()?.countTotal(getSearchMode())
        // For example, 12 matching of 40 total shows "12 / 40".
        val toShow = "" + matching!!.toString() + " / " + total
        if (getPageCountView() != null) {
            getPageCountView()!!.text = toShow
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

}
