/*
 * Stateless helpers for screen units, asset lookup, dates, money, text checks and HTML. Date
 * methods build a new SimpleDateFormat with the default locale on each call, from a pattern in
 * FormatConstants. parseJsonDate and parseDate return null on failure, while cleanJsonDate throws.
 * Text helpers treat null and the word null alike.
 */
package com.beltevio.system.helpers

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import com.beltevio.system.constants.FormatConstants
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AppHelper {
    /**
     * converts a dimension such as "16dp" to pixels
     */
    fun getPx(resource: Resources, dimensionDp: String): Int {
        // Splitting "16dp" around "dp" gives ["16", ""], and dropping trailing empty parts leaves
        // the number first; input without a leading integer throws.
        val list = "dp".toRegex().split(dimensionDp, 0)
        val lastIndex = list.indexOfLast { it.isNotEmpty() }
        val sectionList = if (lastIndex >= 0) list.subList(0, lastIndex + 1) else emptyList()
        val dp = sectionList[0].toInt()
        val density = resource.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, plus 0.5 is 8.375, which gives 8.
        return (dp * density + 0.5f).toInt()
    }

    fun getPx(resource: Resources, dimensionDp: Int): Int {
        val density = resource.displayMetrics.density
        return (dimensionDp * density + 0.5f).toInt()
    }

    /**
     * checks whether an asset path exists, walking its folders one by one
     */
    fun hasAssets(path: String, dir: String, context: Context): Boolean {
        // Moves one folder at a time into dir. "img/a/b.png" becomes ("a/b.png", "img"), then
        // ("b.png", "img/a"). A leading or trailing slash is not split.
        val i = path.indexOf('/')
        if (i > 0 && i < path.length - 1) {
            val restPath = path.substring(i + 1)
            val subDir = if (dir.isNotEmpty()) "$dir/" + path.substring(0, i) else path.substring(0, i)
            return hasAssets(restPath, subDir, context)
        }
        // Once no inner slash remains, path is a plain name looked up in the listing of dir, and a
        // failed or null listing counts as absent.
        return try {
            val names = context.assets.list(dir)
            names!!.indexOf(path) >= 0
        } catch (e: Exception) {
            e.toString()
            false
        }
    }

    val jsonDateString: String
        get() {
            val cal = Calendar.getInstance()
            val d = cal.time
            val sdf = SimpleDateFormat(FormatConstants.DateTimeFormat)
            return sdf.format(d)
        }

    fun parseJsonDate(dateStr: String, f: String = FormatConstants.DateTimeFormatJson): Date? {
        val sdf = SimpleDateFormat(f)
        return try {
            sdf.parse(dateStr)
        } catch (e: Exception) {
            null
        }
    }

    fun parseDate(dateStr: String, f: String = FormatConstants.DateTimeFormat): Date? {
        val sdf = SimpleDateFormat(f)
        return try {
            sdf.parse(dateStr)
        } catch (e: Exception) {
            null
        }
    }

    fun formatDate(date: Date, f: String = FormatConstants.DateTimeFormat): String {
        val sdf = SimpleDateFormat(f)
        return sdf.format(date)
    }

    fun cleanJsonDate(dateStr: String, f: String = FormatConstants.DateTimeFormat): String {
        val sdf = SimpleDateFormat(FormatConstants.DateTimeFormatFull)
        // The T and Z of an ISO-style string are removed before parsing with the full pattern, and
        // text that still fails to parse throws.
        val d = sdf.parse(dateStr.replace("T", " ").replace("Z", ""))
        return formatDate(d, f)
    }

    fun formatMoney(
        money: Double,
        fractionPattern: String = "##",
        roundingMode: RoundingMode = RoundingMode.CEILING
    ): String {
        // With fractionPattern "##" and CEILING, 1234.561 formats as "1,234.57". An empty
        // fractionPattern gives whole numbers.
        val pattern = "#,###" + (if (TextUtils.isEmpty(fractionPattern)) "" else ".$fractionPattern")
        val formatter = DecimalFormat(pattern)
        formatter.roundingMode = roundingMode
        return formatter.format(money)
    }

    fun isInteger(s: String): Boolean {
        // Only an optional minus followed by digits matches, so "+5", "1.0" and "" are false.
        return "-?\\d+".toRegex().matches(s)
    }

    /**
     * true for null, blank or the text "null"
     */
    fun isEmpty(s: String?): Boolean {
        // Trimming with <= ' ' also strips control characters, but the "null" check uses the
        // untrimmed text, so " null" is not empty.
        return s == null || (s.trim { it <= ' ' }.isEmpty() || s.lowercase(Locale.getDefault()) == "null")
    }

    fun isEmail(email: String): Boolean {
        return if (isEmpty(email)) false
        else Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun toStr(s: Any?): String {
        var str = ""
        // Anything whose text reads null in any letter case becomes an empty string.
        if (s != null && s.toString().lowercase(Locale.getDefault()) != "null")
            str = s.toString()
        return str
    }

    fun toNumber(s: Any?): Number {
        var num: Number = 0
        // Null, empty or "null" text gives 0; other text is parsed as a Double, which throws for
        // non-numbers.
        if (s != null && s.toString() != "") {
            if (s.toString().lowercase(Locale.getDefault()) != "null")
                num = s.toString().toDouble()
        }
        return num
    }

    fun fromHtml(html: String?): Spanned {
        if (html == null) {
            return SpannableString("")
        }
        // API N and later take a mode flag, while older versions use the single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(html)
    }
}
