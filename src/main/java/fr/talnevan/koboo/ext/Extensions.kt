package fr.talnevan.koboo.ext

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import com.wdullaer.materialdatetimepicker.time.Timepoint
import fr.talnevan.koboo.model.Day
import java.util.Calendar

/** The Day of a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY is 1). */
fun CalendarDayToDate(calendarDay: Int): Day = Day.getFromId((calendarDay + 5) % 7 + 1)!!

/** 1250 cents read "12.50" (with the locale's decimal separator). */
fun Int.centToEuroPrice(): String = String.format("%.2f", this / 100.0)

fun View.enable() {
    isEnabled = true
    alpha = 1f
}

fun View.disable() {
    isEnabled = false
    alpha = 0.4f
}

/** The local time of day of these milliseconds. */
fun Long.fromMillisToTimepoint(): Timepoint = Calendar.getInstance().let {
    it.timeInMillis = this
    Timepoint(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), it.get(Calendar.SECOND))
}

@Suppress("DEPRECATION")
val Context.hasNetwork: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

fun ViewGroup.lastChild(): View = getChildAt(childCount - 1)
