/*
 * Maps the server's duration type keys to the singular and plural string resources used for
 * display.
 */
package fr.talnevan.koboo.model

import androidx.annotation.StringRes
import fr.talnevan.koboo.R

enum class DurationUnit(val key: String, @StringRes val single: Int, @StringRes val plural: Int) {
    DAY("day", R.string.duration_day, R.string.duration_days),
    WEEK("week", R.string.duration_week, R.string.duration_weeks),
    MONTH("month", R.string.duration_month, R.string.duration_months),
    YEAR("year", R.string.duration_year, R.string.duration_years);

    companion object {
        /**
         * Returns null for an unknown or null key. getStringToDisplay uses the plural only above
         * 1, so 0 and 1 both read singular.
         */
        fun fromKey(key: String?) = values().firstOrNull { it.key == key }

        /** The unit's word for this count; an unknown type reads as days. */
        @StringRes
        fun getStringToDisplay(count: Int, type: String): Int = (fromKey(type) ?: DAY).let { if (count > 1) it.plural else it.single }
    }
}
