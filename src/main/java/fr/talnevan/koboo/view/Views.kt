/*
 * Custom views for the rent screens and a time limiter for the date-time picker library. SlotsView
 * rebuilds one TextView per slot each time it is given a list. DoubleRangeTimePointLimiter accepts
 * picker times only inside up to two ranges, with inclusive bounds. It writes its four bounds to a
 * Parcel in a fixed order, and CREATOR reads them back in that same order.
 */
package fr.talnevan.koboo.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import com.wdullaer.materialdatetimepicker.time.Timepoint
import com.wdullaer.materialdatetimepicker.time.TimepointLimiter
import fr.talnevan.koboo.R
import fr.talnevan.koboo.ext.centToEuroPrice
import fr.talnevan.koboo.model.Slot

/** A day chip: day is the offset from today. */
class DatedRadioButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatRadioButton(context, attrs) {
    var day = 0
}

/** Lists each slot with its price for nbBikes bikes. */
class SlotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }

    fun initWithSlots(slots: List<Slot>?, nbBikes: Int, selectedPosition: Int, onSlotClick: ((Slot) -> Unit)?) {
        // Old rows are removed first, so a new call with a new selection redraws the list instead
        // of appending to it.
        removeAllViews()
        slots?.forEachIndexed { index, slot ->
            addView(TextView(context).apply {
                // The shown price is the slot price times nbBikes, e.g. 450 × 2 = 900, passed
                // through centToEuroPrice; a null label shows as empty text.
                text = context.getString(R.string.slot_format, slot.label ?: "",
                    context.getString(R.string.container_price_cents_format, (slot.price * nbBikes).centToEuroPrice()))
                // A selectedPosition outside the list, such as -1, leaves every row unselected.
                isSelected = index == selectedPosition
                // With a null callback the rows get no click listener.
                onSlotClick?.let { click -> setOnClickListener { click(slot) } }
            })
        }
    }
}

/** Allows the times within a morning range and an afternoon range; a missing range allows none. */
class DoubleRangeTimePointLimiter(private val am: TimeRange?, private val pm: TimeRange?) : TimepointLimiter {

    data class TimeRange(val start: Timepoint, val end: Timepoint)

    /**
     * Recomputed on every read; a null range is dropped, so it can match no time.
     */
    private val ranges get() = listOfNotNull(am, pm)

    /** Seconds of the day, cut to the hour (index 0) or the minute (index 1). */
    private fun Timepoint.seconds(index: Int) = when (index) {
        0 -> hour * 3600
        1 -> hour * 3600 + minute * 60
        else -> toSeconds()
    }

    /**
     * Compares at the precision of the index, with both bounds cut the same way. With index 0,
     * 9:45 becomes 9:00, and a range of 9:30–12:00 becomes 9:00–12:00, so the time is accepted. A
     * null time is never out of range.
     */
    override fun isOutOfRange(current: Timepoint?, index: Int, resolution: Timepoint.TYPE): Boolean =
        current != null && ranges.none { current.seconds(index) in it.start.seconds(index)..it.end.seconds(index) }

    /**
     * AM is disabled when no range starts before noon.
     */
    override fun isAmDisabled() = ranges.none { it.start.hour < 12 }

    /**
     * PM is disabled when no range ends at or after noon. A range of 8:00–12:00 still enables PM,
     * because its end hour is 12.
     */
    override fun isPmDisabled() = ranges.none { it.end.hour >= 12 }

    /** A time outside every range moves to the nearest start or end; with no range it stays. */
    override fun roundToNearest(time: Timepoint, type: Timepoint.TYPE?, resolution: Timepoint.TYPE): Timepoint =
        if (!isOutOfRange(time, 2, resolution)) time
        else ranges.flatMap { listOf(it.start, it.end) }.minByOrNull { Math.abs(it.toSeconds() - time.toSeconds()) } ?: time

    /**
     * Always writes four values, nulls included, in the order am start, am end, pm start, pm end;
     * createFromParcel depends on that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = listOf(am?.start, am?.end, pm?.start, pm?.end).forEach { parcel.writeParcelable(it, flags) }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DoubleRangeTimePointLimiter> {
        override fun createFromParcel(parcel: Parcel): DoubleRangeTimePointLimiter {
            // Reads the four points back in the order writeToParcel wrote them.
            val points = List(4) { parcel.readParcelable<Timepoint>(Timepoint::class.java.classLoader) }
            // A range is rebuilt only when both its ends are present; otherwise that range is null
            // and allows no time.
            val range = { start: Timepoint?, end: Timepoint? -> if (start != null && end != null) TimeRange(start, end) else null }
            return DoubleRangeTimePointLimiter(range(points[0], points[1]), range(points[2], points[3]))
        }

        override fun newArray(size: Int) = arrayOfNulls<DoubleRangeTimePointLimiter>(size)
    }
}
