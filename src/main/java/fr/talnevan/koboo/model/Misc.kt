package fr.talnevan.koboo.model

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Whether a map has been loaded once in this process. */
object MapLoadedHolder {
    var mapLoaded = false
}

/** The profile kept in the database under users/<uid>. */
data class User(
    val email: String? = null,
    val lastname: String? = null,
    val firstname: String? = null,
    val mobile: String? = null,
    val zipCode: String? = null,
    val address: String? = null,
    val city: String? = null
)

/** Draws its text in the given typeface. */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)

    override fun updateMeasureState(paint: TextPaint) {
        typeface?.let { paint.typeface = it }
    }
}
