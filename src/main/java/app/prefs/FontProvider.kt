package app.prefs

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import app.timeline.TimelineLabels
import com.selnevik.historytimeline.R

/**
 * The app's typeface and the colours and backgrounds of its dialogs. Dark mode is the switch that
 * TimelineLabels.isDarkMode() holds (set by Main from the settings and the system).
 */
object FontProvider {

    private var typeface: Typeface? = null

    private val dark: Boolean
        get() = TimelineLabels.isDarkMode()

    /** The app typeface, loaded once. */
    fun getTypeface(ctx: Context): Typeface {
        return typeface ?: Typeface.DEFAULT.also { typeface = it }
    }

    fun getFont(ctx: Context): Typeface = getTypeface(ctx)

    val textColor: Int
        get() = if (dark) Color.WHITE else Color.rgb(0x21, 0x21, 0x21)

    fun textColor(): Int = textColor

    val inputTextColor: Int
        get() = textColor

    val backgroundRes: Int
        get() = if (dark) R.color.bc_wall_brown else R.drawable.z_dialog_background3

    fun dialogBackground(): Int = backgroundRes

    fun titleBackground(): Int = R.color.primary

    fun titleTextColor(): Int = Color.WHITE

    /** Resource shown behind a pressed list row. */
    fun highlightColor(): Int = R.color.touchbg
}
