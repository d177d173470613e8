package fr.talnevan.koboo.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fr.talnevan.koboo.model.LongLocationDuration
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.geovelo.BikeType

/**
 * Turns the choices of the long-time rent view into a request: UnComplete until a duration, a
 * bike type and a start date are chosen, then BikeAvailable while the site still has a bike of
 * that type, else BikeUnavailable with a reservation (waiting-list) request.
 */
class LongTimeRentViewModel : ViewModel() {

    val viewState = MutableLiveData<ViewState>()

    private var site: Site? = null
    private var request = LongTimeBookRequest()

    /** A new site starts a new request; the same site again keeps the choices made. */
    fun onSiteSelected(site: Site) {
        if (site.id != request.siteId) request = LongTimeBookRequest(siteId = site.id)
        this.site = site
        publish()
    }

    /** A bike type that the duration does not offer is dropped. */
    fun onDurationSelected(duration: LongLocationDuration) {
        request.duration = duration
        if ((request.bikeType == BikeType.ELECTRICAL.name && !duration.is_electric_available) ||
            (request.bikeType == BikeType.TRADITIONAL.name && !duration.is_mechanical_available)) {
            request.bikeType = null
        }
        publish()
    }

    fun onBikeTypeSelected(bikeType: BikeType) {
        request.bikeType = bikeType.name
        publish()
    }

    fun onStartBookingTimeSelected(timeInMillis: Long) {
        request.startDate = timeInMillis
        publish()
    }

    fun onPaiedMonthlyChange(isPaiedMonthly: Boolean) {
        if (request.isPaiedMonthly != isPaiedMonthly) {
            request.isPaiedMonthly = isPaiedMonthly
            publish()
        }
    }

    private fun publish() {
        val bikesLeft = when (request.bikeType) {
            BikeType.ELECTRICAL.name -> site?.nb_electrical_bikes
            else -> site?.nb_mechanical_bikes
        } ?: 0
        viewState.value = when {
            request.duration == null || request.bikeType == null || request.startDate == null -> ViewState.UnComplete(request.copy())
            bikesLeft > 0 -> ViewState.BikeAvailable(request.copy(isReservation = false))
            else -> ViewState.BikeUnavailable(request.copy(isReservation = true))
        }
    }

    sealed class ViewState {
        data class UnComplete(val request: LongTimeBookRequest) : ViewState()
        data class BikeAvailable(val request: LongTimeBookRequest) : ViewState()
        data class BikeUnavailable(val request: LongTimeBookRequest) : ViewState()
    }
}
