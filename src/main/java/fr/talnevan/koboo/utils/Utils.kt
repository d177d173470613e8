/*
 * Small Android helpers. They check a runtime permission against a held context, keep the chosen
 * renter info id in the private koboo shared preferences, and build spannable text that applies
 * one span over the whole string.
 */
package fr.talnevan.koboo.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import fr.talnevan.koboo.model.CustomTypefaceSpan

class Utils(private val context: Context) {
    /**
     * True only when the permission is currently granted; anything else gives false.
     */
    fun hasPermission(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

object PreferenceUtils {
    private const val PREFERENCES = "koboo"
    private const val KEY_RENTER_INFO_ID = "renter_info_id"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background, but SharedPreferences updates its in-memory copy
     * first, so a getRenterInfoID right after already sees the new id.
     */
    fun storeRenterInfoID(context: Context, id: String) = preferences(context).edit().putString(KEY_RENTER_INFO_ID, id).apply()

    /**
     * Null until storeRenterInfoID has run once.
     */
    fun getRenterInfoID(context: Context): String? = preferences(context).getString(KEY_RENTER_INFO_ID, null)
}

object SpanTextUtils {
    fun getSpanForTextAndColor(text: String, @ColorInt color: Int): Spannable =
        span(text, ForegroundColorSpan(color))

    /**
     * Falls back to Typeface.DEFAULT when the font resource yields null.
     */
    fun getSpanForTextAndFont(context: Context, text: String, @FontRes font: Int): Spannable =
        span(text, CustomTypefaceSpan(ResourcesCompat.getFont(context, font) ?: Typeface.DEFAULT))

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end does not take the span.
     */
    private fun span(text: String, span: Any) = SpannableString(text).apply { setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
}
