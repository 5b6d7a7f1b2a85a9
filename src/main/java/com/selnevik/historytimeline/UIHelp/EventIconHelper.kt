package com.selnevik.historytimeline.UIHelp

import android.graphics.drawable.Drawable
import app.timeline.HistoryEvent

/** An event's bar drawable: the gradient of its category (EventColors). */
object EventIconHelper {
    fun getIcon(item: HistoryEvent): Drawable = EventColors.INSTANCE.drawableForItem(item)
}
