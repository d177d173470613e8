/*
 * Request and response bodies exchanged as JSON through Gson. Where @SerializedName is present it
 * sets the JSON key; otherwise the property name itself is the key, which is why some properties
 * are written in snake_case. Response properties declared nullable may be missing from the JSON.
 */
package fr.talnevan.koboo.rest.model

import com.google.gson.annotations.SerializedName

data class PostBookableBook(
    @SerializedName("site_id") val siteId: String,
    @SerializedName("time") val timeInSeconds: Long,
    @SerializedName("nb_children") val nbChildren: Int,
    @SerializedName("nb_adults") val nbAdults: Int
)

data class ResponseBookableBookNbBikesAvailable(val nb_adult_bikes: Int?, val nb_children_bikes: Int?)

/**
 * Several JSON keys here differ from the property names. Renaming a property leaves the JSON
 * unchanged, but changing an annotation's key changes what the server receives.
 */
data class PostLongBookableBook(
    @SerializedName("site_id") val startStationPoiId: String,
    @SerializedName("booking_date") val bookingDate: Long,
    val duration: String,
    @SerializedName("monthly_payment") val isMonthlyPayment: Boolean,
    @SerializedName("stripe_token") val payOnSiteCCToken: String,
    val electrical: Boolean
)

data class LongBook(val id: String, val site_id: String?, val nb_bikes: Int)

data class ResponsePostLongBook(val book: LongBook, val client_secret: String?)

data class ResponseWaitingUser(val id: String?)

data class PostWaitingUser(val lastname: String, val firstname: String, val phone: String, val date: Long, val city: String)

data class PostTokenFirebase(val token: String?)

data class ErrorResponse(val message: String?)

data class ResponseSubscription(val subscription: Boolean)
