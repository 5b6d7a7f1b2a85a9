package app.prefs

import androidx.core.graphics.ColorUtils

/**
 * Shades of one colour: [lightness] is the colour's lightness in percent, [withLightness] gives the
 * same colour (hue, saturation, alpha) at another lightness, clamped to 0..100.
 */
class DpConverter(private val color: Int) {

    private val hsl = FloatArray(3).also { ColorUtils.colorToHSL(color, it) }

    fun lightness(): Float = hsl[2] * 100f

    fun withLightness(lightness: Float): Int {
        val shade = hsl.copyOf()
        shade[2] = (lightness / 100f).coerceIn(0f, 1f)
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(shade), color ushr 24)
    }
}
