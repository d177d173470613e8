package fr.talnevan.koboo.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import fr.talnevan.koboo.model.geovelo.BikeType

/** A long-time rent being chosen: bikeType holds a BikeType name, startDate milliseconds. */
data class LongTimeBookRequest(
    var siteId: String? = null,
    var startDate: Long? = null,
    var duration: LongLocationDuration? = null,
    var bikeType: String? = null,
    var isPaiedMonthly: Boolean = false,
    var isReservation: Boolean = false
) : Parcelable {

    /** The whole price, or the price of one month when monthly, in cents; null until known. */
    fun price(monthly: Boolean): Int? = duration?.let {
        when (bikeType) {
            BikeType.ELECTRICAL.name -> if (monthly) it.monthly_price_electrical else it.price_electrical
            BikeType.TRADITIONAL.name -> if (monthly) it.monthly_price_mechanical else it.price_mechanical
            else -> null
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LongTimeBookRequest> {
        override fun createFromParcel(parcel: Parcel): LongTimeBookRequest = Gson().fromJson(parcel.readString(), LongTimeBookRequest::class.java)
        override fun newArray(size: Int) = arrayOfNulls<LongTimeBookRequest>(size)
    }
}
