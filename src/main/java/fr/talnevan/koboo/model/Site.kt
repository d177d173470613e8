package fr.talnevan.koboo.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import fr.talnevan.koboo.ext.CalendarDayToDate
import fr.talnevan.koboo.utils.PreferenceUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import java.util.Calendar

/**
 * A rental site as the server lists it. nb_electrical_bikes and nb_mechanical_bikes are the
 * long-time bikes of each type still free; a null count means the site has none of that type.
 */
open class Site : RealmObject() {
    var id: String? = null
    var renter_info_id: String? = null
    var name: String? = null
    var type: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var radius: Int? = null
    var is_available: Boolean? = null
    var is_bookable: Boolean = false
    var is_open_all_time: Boolean = false
    @SerializedName("nb_bikes_available")
    var nbBikesAvailable: Int = 0
    var nb_stands: Int = 0
    var phone: String? = null
    var location_contract: String? = null
    var nb_electrical_bikes: Int? = null
    var nb_mechanical_bikes: Int? = null
    var business_hours: RealmList<BusinessHours>? = null
    var slots: RealmList<Slot>? = null
    var long_location_durations: RealmList<LongLocationDuration>? = null

    val siteType: SiteType get() = SiteType.values().firstOrNull { it.key == type } ?: SiteType.TYPE_CONTAINER

    val isElectriAvailable: Boolean get() = nb_electrical_bikes != null

    val isMechanicalAvailable: Boolean get() = nb_mechanical_bikes != null

    /** The open days from today to the same day next year, the first days a long rent may start. */
    val longRentSelectableStartDaysWithinThisYear: Array<Calendar>
        get() {
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }
            return generateSequence(Calendar.getInstance()) { day -> (day.clone() as Calendar).apply { add(Calendar.DATE, 1) } }
                .takeWhile { it.before(end) }
                .filter { day ->
                    is_open_all_time || business_hours?.firstOrNull {
                        Day.getFromId(it.day) == CalendarDayToDate(day.get(Calendar.DAY_OF_WEEK))
                    }?.is_open == true
                }
                .toList().toTypedArray()
        }

    companion object {
        /** The site whose id PreferenceUtils keeps, if the store holds it. */
        fun getSelectedSite(context: Context, realm: Realm): Site? =
            PreferenceUtils.getRenterInfoID(context)?.let { realm.where(Site::class.java).equalTo("id", it).findFirst() }
    }
}

/** Opening hours of one weekday, given as "HH:mm". */
open class BusinessHours : RealmObject() {
    var day: Int = 0
    var is_open: Boolean = false
    var morning_start: String? = null
    var morning_end: String? = null
    var afternoon_start: String? = null
    var afternoon_end: String? = null
}

/** A bookable rent length and its price for one bike, in cents. */
open class Slot : RealmObject() {
    var label: String? = null
    var price: Int = 0
}

/** A long-time rent length (count of type units) with its prices in cents for each bike type. */
open class LongLocationDuration : RealmObject() {
    var id: String? = null
    var count: Int = 0
    var type: String? = null
    var is_enabled: Boolean = false
    var is_electric_available: Boolean = false
    var is_mechanical_available: Boolean = false
    var can_be_paid_monthly: Boolean = false
    var price_electrical: Int? = null
    var price_mechanical: Int? = null
    var monthly_price_electrical: Int? = null
    var monthly_price_mechanical: Int? = null

    fun monthCount(): Int = when (DurationUnit.fromKey(type)) {
        DurationUnit.YEAR -> count * 12
        DurationUnit.MONTH -> count
        else -> 1
    }
}
