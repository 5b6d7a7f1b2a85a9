/*
 * Collects stateless helpers for string checks and parsing, logging, dates, display metrics,
 * dialog sizing, network and theme queries, reached through the singleton or its instance field.
 * The screen helpers chain together: getScreenSize reads display metrics in dp and asks
 * isLandscape, which goes through getOrientation and computeOrientation. resizeDialog,
 * isTinyPhone, isPhoneSized and isTabletSized all classify from getScreenSize. The only mutable
 * state is cachedDensity, filled by the first dpToPixels call and reused afterwards. Debug logging
 * funnels into logDebug, which discards its text, while logError writes to the error log.
 */
package app.prefs

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.AbstractMap
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object AppUtils {

    /** The object itself, for callers that write AppUtils.instance.x() (Java and Kotlin). */
    @JvmField
    val instance: AppUtils = this

    /**
     * Screen density cached by dpToPixels; -1 marks it as not yet read, and once set it is never
     * refreshed.
     */
    private var cachedDensity = -1.0f
    private val GOOGLE_PACKAGE = "com.google"
    private val DEFAULT_DATE = "2010-01-01 00:00:00"
    private val PLAIN_TEXT_MIME = "text/plain"

    /**
     * Empty or blank-length text returns false before the regex runs; otherwise the whole string
     * must match the platform email pattern.
     */
    fun isValidEmail(email: String): Boolean {
        return(if (!AppUtils.isNotEmpty(email)) false else Patterns.EMAIL_ADDRESS.matcher(email).matches())
    }
    val isEnabled: Boolean
        get() {
            // Hard-coded, so every check on isEnabled passes.
            return true
        }

    /**
     * Linear scan using string equality; an empty list gives false.
     */
    fun containsString(str: String, list: List<String>): Boolean {
        for (item in list) {
            if (item == str) {
                return true
            }
        }
        return false
    }
    /**
     * Each error line carries the current epoch milliseconds after two spaces, under the tag
     * "out".
     */
    fun logError(str: String) {
        Log.e("out", str +"  "+ System.currentTimeMillis())
    }
    /**
     * Because the body is empty, calls from logD, getLanguageCode, computeOrientation and
     * isDarkMode produce no output.
     */
    fun logDebug(str: String) {
        // Debug output is disabled.
    }
    fun logD(str: String) = logDebug(str)
    /**
     * Trims before parsing, so " 42 " counts; values outside the Int range make toIntOrNull return
     * null and so give false.
     */
    fun isInteger(s: String?): Boolean = s?.trim()?.toIntOrNull() != null
    /**
     * Null, empty, unparsable and out-of-range text all give 0. Unlike isInteger, the text is not
     * trimmed, so " 5" yields 0.
     */
    fun parseIntOrZero(s: String?): Int {
        if (!isNotEmpty(s)) {
            return 0
        }
        try {
            return s!!.toInt()
        } catch (unused: Exception) {
            return 0
        }

    }

    /**
     * Empty text returns 0 without parsing; a parse failure prints the stack trace and returns the
     * initial 0.
     */
    fun parseLongOrZero(str: String): Long {
        if (!AppUtils.isNotEmpty(str)) {
            return 0
        }
        var result = 0L
        try {
            result = str.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
    @Throws(IOException::class)
    fun readStream(inputStream: InputStream, encoding: String): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream, encoding))
        val sb = StringBuilder()
        while (true) {
            val readLine = bufferedReader.readLine()
            if (readLine != null) {
                sb.append(readLine)
            } else {
                return sb.toString()
            }
        }
    }

    /**
     * Starts a new thread on every call, with no pooling and no completion signal.
     */
    fun runInBackground(r: () -> Unit) {
        Thread(r).start()
    }

    fun setBackgroundDrawable(btn: View, drawable: Drawable) {
        btn.background =  drawable
    }
    /**
     * Reads the color's lightness through DpConverter, subtracts delta and returns the color
     * rebuilt with that lightness.
     */
    fun darken(color: Int, delta: Float): Int {
        val shade = DpConverter(color)
        val lightness = shade.lightness()
        return shade.withLightness(lightness - delta)
    }

    /**
     * Same as darken with delta added instead of subtracted.
     */
    fun lighten(color: Int, delta: Float): Int {
        val shade = DpConverter(color)
        val lightness = shade.lightness()
        return shade.withLightness(lightness + delta)
    }

    /**
     * Formats the current moment with the given pattern, in the default time zone unless useGmt
     * switches it to GMT.
     */
    fun formatDate(format: String, useGmt: Boolean): String {
        val formatter = SimpleDateFormat(format)
        if (useGmt) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"))
        }
        return formatter.format(Date())
    }

    /**
     * The month is zero-based and parts are not zero-padded, so the fifth of March comes out as
     * "year-2-5".
     */
    fun getCurrentDate(): String {
        val calendar = Calendar.getInstance()
        return "" + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
    }
    /**
     * Only tablet classes are resized: SevenInch gets width minus 150 and TenInch the width as
     * given, so 900 becomes 750 on a seven-inch screen. Phones, or adjustWidth false, leave the
     * dialog untouched. The dialog must already have a window, since window!! throws otherwise.
     */
    fun resizeDialog(act: Activity, alertDialog: AlertDialog, adjustWidth: Boolean, width: Int) {
        if (adjustWidth) {
            val screenSize = getScreenSize(act)
            if (screenSize == ScreenSize.TenInch || screenSize == ScreenSize.SevenInch) {
                val dialogWidth: Int = if (screenSize == ScreenSize.SevenInch) width - 150 else width

                val layoutParams = WindowManager.LayoutParams()
                // Copying the current attributes first keeps every other window setting and
                // replaces only the width.
                layoutParams.copyFrom(alertDialog.window!!.attributes)

                layoutParams.width = dialogWidth

                alertDialog.window!!.attributes = layoutParams
            }
        }
    }
    fun nullToEmpty(str: String?): String {
        return str ?: ""
    }

    /**
     * Adding 0.5 before truncation rounds to nearest: 10 dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, so 26. The density from the first activity passed is reused for every later call.
     */
    fun dpToPixels(act: Activity, dp: Int): Int {
        val density = cachedDensity
        if (density == -1.0f) {
            cachedDensity = getDensity(act)
        }
        return (dp.toFloat() * cachedDensity + 0.5f).toInt()
    }
    /**
     * Matches an optional minus, an integer part without leading zeros, an optional fraction and
     * an optional unsigned upper-case E exponent: "-0.5" and "1E5" match, while "01", "1e5" and
     * "1E-5" do not.
     */
    private val NUMBER_PATTERN =
        Pattern.compile("^(-?0|-?[1-9]\\d*)(\\.\\d+)?(E\\d+)?\$")

    private val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

    fun getDateTimeFormat(): String {
        return AppUtils.DATE_TIME_FORMAT
    }
    fun getDefaultDate(): String {
        return AppUtils.DEFAULT_DATE
    }
    /**
     * When rotation 0 or 180 shows a taller-than-wide display, or 90 or 270 a wider-than-tall one,
     * the rotation maps directly to portrait or landscape. Any other case, including a square
     * display, is treated as a device whose natural orientation is landscape, so the mapping
     * shifts by a quarter turn: 0 gives landscape, 90 portrait, 180 reverse landscape and 270
     * reverse portrait.
     */
    private fun computeOrientation(display: Display): Int {

        val rotation = display.rotation
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) {
            return if (rotation == Surface.ROTATION_0) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT   //Portrait
            } else ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT //Portrait
        } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            return if (rotation == Surface.ROTATION_90) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE   //Landscape
            } else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE //Landscape
        } else {
            if (rotation == Surface.ROTATION_0) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            if (rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            return if (rotation == Surface.ROTATION_180) {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            } else if (rotation != Surface.ROTATION_270) {
                logDebug("Unknown screen orientation. Defaulting to landscape.")
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
        }
    }

    fun isTinyPhone(act: Activity): Boolean {
        return getScreenSize(act) == ScreenSize.TinyPhone
    }

    /**
     * Returns the default display's dp-to-pixel multiplier, 1.0 at baseline density.
     */
    fun getDensity(act: Activity): Float {
        val displayMetrics = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.density
    }
    fun getOrientation(ctx: Context): Int {
        val defaultDisplay = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        return computeOrientation(defaultDisplay)
    }
    enum class ScreenSize {
        TinyPhone, SmallPhone, Phone, SevenInch, TenInch
    }
    /**
     * Converts the display size to dp, then picks tablet classes by the shorter side and phone
     * classes by the longer side. Landscape uses lower cut-offs (670/550 short side, 500/450 long
     * side) than portrait (720/600, 540/480). For example, a 411×731 dp portrait screen has min
     * 411, below 600, and max 731, above 540, so it is Phone.
     */
    fun getScreenSize(act: Activity): ScreenSize {
        val displayMetrics = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = (displayMetrics.widthPixels / displayMetrics.density)
        val height = (displayMetrics.heightPixels / displayMetrics.density)
        val min = minOf(width, height)


        if (isLandscape(act)) {
            if (min >= 670f) {
                return ScreenSize.TenInch
            }
            if (min >= 550f) {
                return ScreenSize.SevenInch
            }
            val max = maxOf(width, height)
            return if (max <= 500f) {
                if (max <= 450f) ScreenSize.TinyPhone else ScreenSize.SmallPhone
            } else ScreenSize.Phone
        }
        if (min >= 720f) {
            return ScreenSize.TenInch
        }
        if (min >= 600f) {
            return ScreenSize.SevenInch
        }
        val max = maxOf(width, height)
        if (max <= 540f) {
            return if (max <= 480f) ScreenSize.TinyPhone else ScreenSize.SmallPhone
        }
        return ScreenSize.Phone
    }
    fun isNotEmpty(str: String?): Boolean {
        if (str == null) {
            return false
        }
        return str.isNotEmpty()
    }
    /**
     * True for landscape or reverse landscape as decided by computeOrientation from rotation and
     * metrics, not from the resource configuration.
     */
    fun isLandscape(ctx: Context): Boolean {
        val orientation = getOrientation(ctx)
        return if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            false
        } else true
    }
    /**
     * Result is in raw pixels, not dp; equal sides return the height.
     */
    fun getLongerSide(act: Activity): Int {
        val displayMetrics = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        return if (width <= height) height else width
    }
    @Throws(UnsupportedEncodingException::class)
    fun buildQueryString(params: List<*>): String {
        val result = StringBuilder()
        var first = true
        for (pair in params as List<AbstractMap.SimpleEntry<String,String>>) {
            val key = pair.key
            val value = pair.value

            if (first)
                first = false
            else
                result.append("&")
            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(AppUtils.nullToEmpty(value), "UTF-8"))
        }

        return result.toString()
    }
    /**
     * Maps the default locale's language to a three-letter code; only English and German are
     * recognised, and any other or empty language falls back to "eng".
     */
    fun getLanguageCode(): String {
        val current = Locale.getDefault().getLanguage()
        AppUtils.logDebug("getLanguage LNG: " + current)
        if (AppUtils.isNotEmpty(current)) {
            if ("en" == current) {
                return "eng"
            }
            if ("de" == current) {
                return  "ger"
            }
        }
        return  "eng"
    }
    fun getClipboardText(act: Context): String {
        // Returns an empty string when the clipboard holds no text.
        return (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text?.toString() ?: ""
    }
    /**
     * True on API level 26 (Android 8.0) and above.
     */
    fun isOreoOrNewer(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    }
    /**
     * Both strings use the same pattern; one that fails to parse prints its stack trace and keeps
     * the 1 January 2010 default (Date years count from 1900, months from zero). Returns true when
     * thatDayString is the same moment as or later than compareToString: with "yyyy-MM-dd",
     * thatDay 2024-05-02 against 2024-05-01 is true, and equal dates are true too.
     */
    fun isAfterDate(compareToString: String, thatDayString: String, format: String): Boolean {
        var that: Date

        var compareTo: Date

        that = Date(2010 - 1900,0,1)
        compareTo = Date(2010 - 1900,0,1)

        val dateFormat =  SimpleDateFormat(format)

        try {
            that = dateFormat.parse(thatDayString) as Date
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        try {
            compareTo = dateFormat.parse(compareToString) as Date
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (that.time < compareTo.time) {
            return  false
        } else {
            return  true
        }
    }

    /**
     * Null context or no active network gives false. Only Wi-Fi, cellular and Ethernet transports
     * count, so a network with another transport reports false; capabilities such as validated
     * internet access are not checked.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES yields true, and undefined or
     * any other value yields false.
     */
    fun isDarkMode(ctx: Context): Boolean {
        var currentNightMode: Int = ctx.getResources().getConfiguration().uiMode
        currentNightMode = currentNightMode and Configuration.UI_MODE_NIGHT_MASK

        AppUtils.logDebug("uiMode currentNightMode "+currentNightMode)
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                return false
            } // Night mode is not active, we're using the light theme
            Configuration.UI_MODE_NIGHT_YES -> {
                return true
            } // Night mode is active, we're using dark theme
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                return false
            } // We don't know what mode we're in, assume notnight
        }
        return false
    }
    /**
     * Null gives false; otherwise the whole string must match the platform WEB_URL pattern.
     */
    fun isValidUri(s: String?): Boolean {
        return s?.takeIf { Patterns.WEB_URL.matcher(it).matches() } != null
    }
    /**
     * Only the two smallest classes count, so a regular Phone result returns false here.
     */
    fun isPhoneSized(act: Activity): Boolean {
        val screenSize = getScreenSize(act)
        return (screenSize == ScreenSize.SmallPhone || screenSize == ScreenSize.TinyPhone)
    }
    /**
     * True only for SevenInch and TenInch from getScreenSize.
     */
    fun isTabletSized(act: Activity): Boolean {
        val screenSize = getScreenSize(act)
        return (screenSize == ScreenSize.SevenInch || screenSize == ScreenSize.TenInch)
    }

}
