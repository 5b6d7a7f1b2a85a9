package com.selnevik.historytimeline.UIHelp

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the secondary screens that are open (Search, Bookmarks, Settings, EditFilter). Only weak
 * references are held, so a registered screen can still be collected once it is gone.
 */
object ActivityRegistry {

    val instance: ActivityRegistry
        get() = this

    private val openScreens = ArrayList<WeakReference<Activity>>()

    /**
     * Adds the screen and drops the entries of screens that are finishing or already collected.
     */
    @Synchronized
    fun register(act: Activity) {
        openScreens.removeAll { it.get() == null || it.get()!!.isFinishing || it.get() === act }
        openScreens.add(WeakReference(act))
    }
}
