/*
 * Shows a map of rental sites with a bottom sheet that describes the selected site and lets the
 * user rent or book bikes there. onActivityCreated fetches the site list into Realm and attaches
 * the map after a short timer. Once the map is ready, initSelectedSite draws the selected site and
 * markers for the other sites, and displayRenterInfoForSite shows one of five panels, each
 * inflated from a ViewStub and kept in a field until onDestroyView. A long-time site follows
 * LongTimeRentViewModel's view state. A bookable site reads a day chip, a time and bike counts
 * from the views to query availability and post a booking. Many methods use map!!, behavior!! or
 * requireView(), so they need the map callback to have run and the view to exist.
 */
package fr.talnevan.koboo.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.binaryfork.spanny.Spanny
import com.github.salomonbrys.kodein.KodeinInjectedBase
import com.github.salomonbrys.kodein.instance
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding2.widget.RxTextView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint

import fr.talnevan.koboo.BuildConfig
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityChooseRenterInfo
import fr.talnevan.koboo.activity.ActivityLoginOrRegister
import fr.talnevan.koboo.activity.ActivityMain
import fr.talnevan.koboo.activity.ActivityWeb
import fr.talnevan.koboo.adapter.AdapterLongTimeRentDuration
import fr.talnevan.koboo.behavior.RentSheetBehavior
import fr.talnevan.koboo.dialog.AbstractDialog
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikeEmpty
import fr.talnevan.koboo.dialog.DialogBikeRentBookableNbBikesMoreThanMax
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentLoading
import fr.talnevan.koboo.dialog.DialogBikeRentBookableRentSuccess
import fr.talnevan.koboo.dialog.DialogChooseRenterInfo
import fr.talnevan.koboo.dialog.DialogErrorNoContainerFound
import fr.talnevan.koboo.dialog.DialogErrorNotEnoughBike
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.ext.CalendarDayToDate
import fr.talnevan.koboo.ext.centToEuroPrice
import fr.talnevan.koboo.ext.disable
import fr.talnevan.koboo.ext.enable
import fr.talnevan.koboo.ext.fromMillisToTimepoint
import fr.talnevan.koboo.ext.hasNetwork
import fr.talnevan.koboo.ext.lastChild
import fr.talnevan.koboo.injection.ViewModelFactory
import fr.talnevan.koboo.model.CustomTypefaceSpan
import fr.talnevan.koboo.model.Day
import fr.talnevan.koboo.model.LongTimeBookRequest
import fr.talnevan.koboo.model.MapLoadedHolder
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.model.SiteType
import fr.talnevan.koboo.model.drawableId
import fr.talnevan.koboo.model.unavailableDrawableId
import fr.talnevan.koboo.model.geovelo.BikeType
import fr.talnevan.koboo.rest.ApiHelper
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.model.PostBookableBook
import fr.talnevan.koboo.rest.model.ResponseBookableBookNbBikesAvailable
import fr.talnevan.koboo.utils.PreferenceUtils
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.talnevan.koboo.view.DatedRadioButton
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter
import fr.talnevan.koboo.view.DoubleRangeTimePointLimiter.TimeRange
import fr.talnevan.koboo.view.SlotsView
import fr.talnevan.koboo.viewmodel.LongTimeRentViewModel
import fr.openium.kotlintools.ext.applicationContext
import fr.openium.kotlintools.ext.getColorCompat
import fr.openium.kotlintools.ext.gone
import fr.openium.kotlintools.ext.hide
import fr.openium.kotlintools.ext.show
import fr.openium.kotlintools.ext.timeInSeconds
import fr.openium.kotlintools.ext.toast
import fr.openium.rxtools.ext.fromIOToMain

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmObject
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import retrofit2.adapter.rxjava2.Result

import timber.log.Timber

class FragmentRent : AbstractFragmentLogged() {

    companion object {
        /**
         * getBookableTimeSelected falls back to DEFAULT_HOURS and DEFAULT_MINUTES only when the
         * hour or minute button has no text, so an empty form reads as 11:00.
         */
        const val DEFAULT_HOURS = 11
        const val DEFAULT_MINUTES = 0
        /**
         * These two counts prefill the child and adult fields of the bookable panel, so a fresh
         * form asks for one adult bike and no child bike.
         */
        const val DEFAULT_CHILD_NB_BIKES = 0
        const val DEFAULT_ADULT_NB_BIKES = 1
        /**
         * displayBookableRenterInfo tries the day offsets 0 to 5 (today plus the five following
         * days). It skips days the site is closed, so fewer than six chips can appear.
         */
        const val MAX_DAY_TO_BOOK_BEFORE_LOCATION = 6

        /**
         * Sent with the login activity and checked in onActivityResult, so that booking resumes on
         * its own after a successful login.
         */
        const val REQUEST_LOGIN_AND_BOOK = 2749
    }

    /**
     * Stays null until the getMapAsync callback. centerOnMarker, initSelectedSite, addAllMarkers
     * and the layout listener use map!!, so none of them may run earlier.
     */
    private var map: GoogleMap? = null
    private lateinit var viewModel: LongTimeRentViewModel
    /**
     * The five panel views are null until their ViewStub is inflated. Each display method hides
     * the others and shows its own, so at most one panel is visible at a time.
     */
    private var containerView: View? = null
    private var containerViewBookable: View? = null
    private var containerViewLongTime: View? = null
    private var containerUnavailableView: View? = null
    private var emptyContainerView: View? = null

    /**
     * The quantity button currently highlighted in the not-bookable panel. displayWanted gives the
     * previous one back its unselected look before selecting a new one.
     */
    private var selectedButton: Button? = null

    /**
     * Set only in onRequestPermissionsResult and applied in onResume, which turns on the map's
     * my-location layer after the user grants permission.
     */
    private var allowUserLocation: Boolean = false
    private var behavior: RentSheetBehavior<View>? = null

    /**
     * The measured height of the site name text, 0 until the first layout pass. It serves as both
     * the sheet's peek height and the map's bottom padding while the sheet is collapsed.
     */
    private var textViewHeight = 0


    private var selectedSite: Site? = null
    private var siteMarker: Marker? = null
    /**
     * A BehaviorSubject keeps the last map pushed to it, so a later subscriber still receives the
     * map that is already loaded.
     */
    private val mapSubject = BehaviorSubject.create<GoogleMap>()
    /**
     * Every site except the selected one, sorted by name. addAllMarkers draws them, and
     * onRenterInfoChose looks up the tapped site here by id.
     */
    private var renterInfos: RealmResults<Site>? = null
    /**
     * Each marker's tag holds its site id. That tag is how addAllMarkers avoids duplicates and how
     * an info-window tap finds its site.
     */
    private var renterInfosMarkers: MutableList<Marker> = ArrayList()
    /**
     * The id tapped last in an info window. It is stored to preferences only when the chooser
     * dialog later emits a true confirmation.
     */
    private var selectedRenterInfo: String = ""

    /**
     * The count picked with the quantity buttons; the validate button passes it to goToSummary.
     */
    private var nbBikesAdult = 0
    /**
     * null means the count is unknown, and updateNbBikesForAdultAndChild then shows no count in
     * parentheses. updateAvailableBikes sets both counts on success, and a reset puts them back to
     * null.
     */
    private var nbAdultBikesAvailable : Int? = null
    private var nbChildrenBikesAvailable : Int? = null

    /**
     * Resolved lazily from the Kodein injector on first access, which is the ViewModelProvider
     * call in onActivityCreated.
     */
    private val factory: ViewModelFactory by (kodeinInjector as KodeinInjectedBase).injector.instance()

    /**
     * Formats day chip labels as the weekday name followed by the day of the month.
     * simpleHourFormat parses the "HH:mm" business-hour strings in getTimeLimiter.
     */
    val simpleDateFormat = SimpleDateFormat("EEEE d", Locale.getDefault())
    val simpleHourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun getLayoutId(): Int = R.layout.fragment_rent


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the refresh and help items
        // would not appear.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model must exist before displayLongTimeRentView can run; that method is reached
        // from the refresh callback or from the map callback below.
        viewModel = ViewModelProvider(this, factory).get(LongTimeRentViewModel::class.java)
        // The network result is written to Realm and then displayRenterInfoForSite is called. That
        // does nothing until initSelectedSite has set selectedSite.
        refreshRenterInfo()
        val mapFragment = SupportMapFragment.newInstance()
        // The sheet behavior is looked up before anything reads behavior!!, because
        // displayRenterInfo and the layout listener set its state and peek height.
        behavior = RentSheetBehavior.from(requireView().findViewById(R.id.bottomSheetContainer))
        behavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The sheet can change state before getMapAsync has delivered the map, and
                // centerOnMarker dereferences map!!, hence the null and isAlive guard.
                if (this@FragmentRent.map != null && isAlive) {
                    centerOnMarker(newState)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Nothing to do
            }
        })

        // Toggles the sheet. Only the expanded state collapses it; any other state, collapsed or
        // in motion, expands it.
        requireView().findViewById<ImageView>(R.id.imageViewFullScreenMap).setOnClickListener {
            when {
                behavior?.state == BottomSheetBehavior.STATE_EXPANDED -> behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                else -> behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // When the chooser dialog reports a confirmed choice, the tapped id is saved and the whole
        // map and panel are rebuilt for the new selection. Emissions of false are filtered out.
        oneTimeDisposable.add(
            Events.renterInfoChoseEvents.obs.filter { it }.subscribe {
                PreferenceUtils.storeRenterInfoID(applicationContext, selectedRenterInfo)
                initSelectedSite()
            }
        )

        // The map fragment is added after 250 ms the first time and at once afterwards.
        // MapLoadedHolder.mapLoaded is shared state, so later instances of this fragment also skip
        // the delay.
        oneTimeDisposable.add(
            Observable.timer(if (MapLoadedHolder.mapLoaded) 0L else 250L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    MapLoadedHolder.mapLoaded = true
                    // commitAllowingStateLoss keeps the transaction from throwing if the timer
                    // fires after the fragment's state has been saved.
                    childFragmentManager.beginTransaction().replace(R.id.frameLayoutMap, mapFragment).commitAllowingStateLoss()
                    mapFragment.getMapAsync { getMap ->
                        this.map = getMap
                        this.map?.uiSettings?.isMapToolbarEnabled = false
                        this.map?.uiSettings?.isMyLocationButtonEnabled = false
                        this.map?.uiSettings?.isZoomGesturesEnabled = true
                        this.map?.uiSettings?.isRotateGesturesEnabled = true
                        this.map?.uiSettings?.isScrollGesturesEnabled = true

                        // The my-location layer is turned on only if permission is already
                        // granted; getMyLocation also requires a last known location.
                        if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                            getMyLocation()
                        }
                        // The map is pushed to the subject and only then is initSelectedSite
                        // called; initSelectedSite needs this.map set because it calls
                        // map!!.clear().
                        mapSubject.onNext(this.map!!)
                        initSelectedSite()
                        this.map?.setInfoWindowAdapter(ActivityChooseRenterInfo.CustomInfoWindowAdapter(requireActivity()))
                        // Only markers of other sites carry a String tag with their site id. The
                        // selected site's marker has a null tag, so tapping its info window does
                        // nothing.
                        this.map?.setOnInfoWindowClickListener {
                            (it.tag as String?)?.let {
                                onRenterInfoChose(it)
                            }
                        }
                    }
                }
        )
    }

    override fun onResume() {
        super.onResume()
        // allowUserLocation stays false unless a permission result granted fine location, so this
        // only re-enables the layer after such a grant.
        if (allowUserLocation) {
            map?.isMyLocationEnabled = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // These views belong to the destroyed hierarchy. Clearing them makes the next view inflate
        // its stubs again, and clearing siteMarker lets initSelectedSite redraw the selected site.
        containerView = null
        containerViewBookable = null
        containerViewLongTime = null
        containerUnavailableView = null
        emptyContainerView = null
        siteMarker = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked; any permission result sets the flag when fine location
        // is granted, and onResume applies it.
        if (utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            allowUserLocation = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_refresh, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_refresh) {
            // With the empty panel showing, its refresh button is clicked so it plays its own
            // spinner and refreshes. Otherwise the loading spinner is shown, the panels are hidden
            // and the list is fetched again.
            if (emptyContainerView?.visibility == View.VISIBLE) {
                // The nullable type allows findViewById to return null when the empty panel has
                // not been inflated in this view.
                val buttonRefresh: CircularProgressButton? = requireView().findViewById(R.id.buttonRefresh)
                if (buttonRefresh != null) {
                    buttonRefresh.performClick()
                } else {
                    requireView().findViewById<View>(R.id.progressbarLoading).show()
                    containerView?.hide()
                    emptyContainerView?.hide()
                    refreshRenterInfo()
                }
            } else {
                requireView().findViewById<View>(R.id.progressbarLoading).show()
                containerView?.hide()
                emptyContainerView?.hide()
                refreshRenterInfo()
            }
            // The refresh item is consumed here. The help item opens its web page and then still
            // falls through to super.
            return true
        }
        if (item.itemId == R.id.menu_faq) {
            startActivity(ActivityWeb.getIntent(requireContext(), R.string.webview_url_help, R.string.menu_help))
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initSelectedSite() {
        // A null result means nothing is selected yet, and the else branch sends the user to the
        // chooser screen instead of drawing anything.
        selectedSite = Site.getSelectedSite(requireContext(), realm!!)
        if (selectedSite != null) {
            // Clearing the map removes every circle and marker. The marker list and siteMarker are
            // emptied with it so that addAllMarkers and the subscription below redraw from
            // scratch.
            map!!.clear()
            siteMarker = null
            renterInfosMarkers.clear()

            // Realm emits again whenever the site object changes. The siteMarker == null check
            // lets only the first loaded emission draw, so later updates do not stack more circles
            // and markers.
            oneTimeDisposable.add(
                RealmObject.asFlowable(selectedSite!!).toObservable()
                    .filter { RealmObject.isLoaded(it) }
                    .subscribe { site ->
                        if (siteMarker == null) {
                            // A site without coordinates draws nothing, and the sheet is then
                            // never expanded or filled from here.
                            if (site.latitude != null && site.longitude != null) {
                                val latLong = LatLng(site.latitude!!, site.longitude!!)
                                // The circle's radius comes from site.radius in metres, and null
                                // draws a zero-radius circle. A stroke width of 0 leaves only the
                                // fill.
                                map?.addCircle(
                                    CircleOptions()
                                        .center(latLong)
                                        .radius((site.radius ?: 0).toDouble())
                                        .fillColor(ContextCompat.getColor(applicationContext, R.color.koboo_selected_primary))
                                        .strokeWidth(0f)
                                )

                                siteMarker =
                                    map?.addMarker(
                                        MarkerOptions()
                                            .icon(getIcon(site))
                                            .anchor(0.5F, 0.5F)
                                            .position(latLong)
                                            .title(site.name)
                                    )
                                // A null tag marks this marker as the selected site, which the
                                // info-window click handler ignores.
                                siteMarker?.tag = null
                                // The panel is filled and the sheet expanded before the other
                                // sites are queried, so the camera is centred on this marker
                                // first.
                                displayRenterInfo()

                                // This query runs only after the selected site has loaded with
                                // coordinates, so renterInfos stays null for a site without them.
                                renterInfos = realm!!.where(Site::class.java)
                                    .sort("name").notEqualTo("id", selectedSite?.id).findAll()

                                addAllMarkers()
                            }
                        }
                    }
            )
        } else {
            startActivity(
                Intent(context, ActivityChooseRenterInfo::class.java)
                    .apply {
                        // CLEAR_TASK with NEW_TASK makes the chooser the only activity in a new
                        // task, which also finishes the activity hosting this fragment.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
            )
        }
    }

    /**
     * The icon depends on availability. null gives the generic unavailable marker, is_available
     * true gives the type's normal icon, and false or null availability gives the type's
     * unavailable icon.
     */
    private fun getIcon(renterInfo: Site?): BitmapDescriptor = BitmapDescriptorFactory.fromResource(
        when {
            renterInfo == null -> R.drawable.marker_site_unavailable_resgen
            renterInfo.is_available == true -> renterInfo.siteType.drawableId
            else -> renterInfo.siteType.unavailableDrawableId
        }
    )

    private fun addAllMarkers() {
        // Sites without coordinates are skipped. For the others, a marker is added only when none
        // with that site id is in renterInfosMarkers yet.
        renterInfos?.forEach { site ->
            if (site.latitude != null && site.longitude != null) {
                var marker: Marker? = renterInfosMarkers.firstOrNull { it.tag as String? == site.id }
                if (marker == null) {
                    marker =
                        map!!.addMarker(
                            MarkerOptions()
                                .icon(getIcon(site))
                                .position(LatLng(site.latitude!!, site.longitude!!))
                                .anchor(0.5F, 0.5F)
                                .title(site.name)
                        )
                    // The tag is what later lookups compare against site.id, both here and in the
                    // info-window click handler.
                    marker.tag = site.id
                    renterInfosMarkers.add(marker)
                }
            }
        }
    }

    private fun onRenterInfoChose(renterInfoID: String) {
        selectedRenterInfo = renterInfoID
        // The lookup uses renterInfos, so an id that is not among the other sites gives a null
        // site and an empty name.
        val site: Site? = renterInfos?.firstOrNull { it.id == renterInfoID }
        val name = site?.name ?: ""
        // Only an explicit false disables the choice. Example: is_available null gives isEnable
        // true, and a missing site also gives true.
        val isEnable = site == null || site.is_available != false

        // A blank name, such as for an unknown id, opens no dialog, but selectedRenterInfo has
        // already been updated.
        if (!name.isBlank()) {
            val dialog = DialogChooseRenterInfo.newInstance(name, isEnable)
            childFragmentManager.beginTransaction().add(dialog, "renter_info").commitAllowingStateLoss()
        }
    }

    /**
     * The lint warning is suppressed because the method checks the fine-location permission itself
     * before asking for the location.
     */
    @SuppressLint("MissingPermission")
    private fun getMyLocation() {
        if (isAlive && utils?.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
            // The last known location is used only as a test. If the task fails or returns null,
            // the my-location layer stays off.
            LocationServices.getFusedLocationProviderClient(requireActivity()).lastLocation
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        map?.isMyLocationEnabled = true
                    }
                }
        }
    }

    /**
     * The bottom padding moves the map's visible centre above the sheet so the site marker is not
     * hidden. The full-screen icon switches corner and image with the state, and states other than
     * expanded or collapsed change only the camera.
     */
    private fun centerOnMarker(state: Int) {
        when (state) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                // Expanded: the padding is the sheet's fixed height, and the icon sits at the
                // bottom end just above the sheet.
                map!!.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.sheet_height))
                requireView().findViewById<View>(R.id.imageViewFullScreenMap).apply {
                    val params = this.layoutParams as CoordinatorLayout.LayoutParams
                    params.gravity = Gravity.BOTTOM or Gravity.END
                    params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.sheet_height_margin_map_icon)
                    this.layoutParams = params
                }
                requireView().findViewById<ImageView>(R.id.imageViewFullScreenMap).setImageResource(R.drawable.fullscreen_icon_resgen)
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                // Collapsed: the padding is only the measured name height, and the icon moves to
                // the top end with its margin cleared.
                map!!.setPadding(0, 0, 0, textViewHeight)
                requireView().findViewById<View>(R.id.imageViewFullScreenMap).apply {
                    val params = this.layoutParams as CoordinatorLayout.LayoutParams
                    params.gravity = Gravity.TOP or Gravity.END
                    params.bottomMargin = 0
                    this.layoutParams = params
                }
                requireView().findViewById<ImageView>(R.id.imageViewFullScreenMap).setImageResource(R.drawable.windowed_icon_resgen)
            }
        }

        // The camera zooms to level 13 on the selected site. It does not move when no site marker
        // has been drawn.
        if (siteMarker != null) {
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(siteMarker!!.position, 13F))
        }
    }

    private fun displayRenterInfo() {
        // The sheet is expanded first, and then the panel is filled and the camera padded for the
        // expanded state.
        behavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        displayRenterInfoForSite()
        centerOnMarker(BottomSheetBehavior.STATE_EXPANDED)
    }

    private fun displayRenterInfoForSite() {
        // Nothing happens while selectedSite is null, which is the case when a refresh finishes
        // before the map callback.
        if (selectedSite != null) {
            requireView().findViewById<View>(R.id.progressbarLoading).gone()
            val textView = requireView().findViewById<TextView>(R.id.textViewContainerName)
            // A one-shot layout listener measures the name text after it is laid out. It removes
            // itself after its first call even when the fragment is no longer alive.
            textView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (isAlive) {
                        // If the view is gone the height becomes 0, and the collapsed sheet then
                        // has no peek height.
                        textViewHeight = view?.findViewById<TextView>(R.id.textViewContainerName)?.height ?: 0
                        // Ajuste le padding de la map selon l'état du bottom sheet
                        if (behavior!!.state == BottomSheetBehavior.STATE_COLLAPSED) {
                            map!!.setPadding(0, 0, 0, textViewHeight)
                        } else if (behavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                            map!!.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.sheet_height))
                        }

                        // La hauteur repliée du bottom sheet suit celle du nom du site
                        behavior?.peekHeight = textViewHeight
                    }
                    textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            // The checks run in order: an explicit false availability wins over type. Example: an
            // unavailable long-time site shows the unavailable panel, and a bookable site of
            // another type shows the bookable panel.
            when {
                selectedSite!!.is_available == false -> {
                    emptyContainerView?.gone()
                    containerView?.gone()
                    containerViewBookable?.gone()
                    containerViewLongTime?.gone()
                    // On the first call the field is null, so show() does nothing. The stub is
                    // inflated next, and a later call finds the field set and only shows it.
                    containerUnavailableView?.show()
                    if (containerUnavailableView == null) {
                        // After inflation the stub's id no longer resolves, which is why the
                        // inflated view is kept in the field and not inflated again.
                        containerUnavailableView = requireView().findViewById<ViewStub>(R.id.stubContainerUnavailable).inflate()
                    }

                    requireView().findViewById<TextView>(R.id.texViewUnavailable).text =
                        SpanTextUtils.getSpanForTextAndColor(
                            getString(R.string.container_unavailable),
                            ContextCompat.getColor(requireActivity(), R.color.koboo_primary)
                        )

                    requireView().findViewById<TextView>(R.id.textViewContainerName).text = selectedSite?.name
                }

                selectedSite!!.siteType == SiteType.TYPE_LONG_TIME -> displayLongTimeRentView(selectedSite!!)

                selectedSite!!.is_bookable -> displayBookableRenterInfo(selectedSite!!)
                else -> displayNotBookableRenterInfo(selectedSite!!)
            }
        }
    }

    private fun displayNotBookableRenterInfo(site: Site) {
        // Available bikes lead to the quantity panel. Otherwise the empty panel shows with its
        // refresh and notify buttons.
        if (site.nbBikesAvailable > 0) {
            emptyContainerView?.gone()
            containerUnavailableView?.gone()
            containerViewBookable?.gone()
            containerViewLongTime?.gone()
            containerView?.show()

            if (containerView == null) {
                containerView = requireView().findViewById<ViewStub>(R.id.stub).inflate()
            }

            // Each button's tag must hold an integer string, which initButton and setButtonSpan
            // read as the bike count that button stands for.
            val buttons: Array<Button?> =
                arrayOf(
                    requireView().findViewById(R.id.buttonRent1),
                    requireView().findViewById(R.id.buttonRent2),
                    requireView().findViewById(R.id.buttonRent3),
                    requireView().findViewById(R.id.buttonRent4)
                )

            // Renters listed in this resource array are capped at one bike. Example: 3 available
            // at such a renter shows only buttonRent1.
            val listId = requireContext().resources.getStringArray(R.array.renter_ids_limited_to_one_bike)
            initButtons(
                buttons,
                if (listId.contains(site.renter_info_id)) 1 else site.nbBikesAvailable
            )

            // Free-floating and no-lock sites describe only the bike count; other types also give
            // nb_stands. Exactly 1 bike uses the singular string.
            val availableText = when {
                site.siteType == SiteType.TYPE_FREE_FLOATING || site.siteType == SiteType.TYPE_NO_LOCK -> if (site.nbBikesAvailable == 1) {
                    getString(R.string.container_nb_free_bike_single)
                } else {
                    getString(R.string.container_nb_free_bike_plurial_format, site.nbBikesAvailable)
                }
                else -> if (site.nbBikesAvailable == 1) {
                    getString(R.string.container_nb_free_bike_single_with_nb_stands, site.nb_stands)
                } else {
                    getString(R.string.container_nb_free_bike_plurial_format_with_nb_stands, site.nbBikesAvailable, site.nb_stands)
                }
            }

            // The site name uses the regular font, and the availability text after the dash uses
            // the bold font.
            val finalSpanny =
                Spanny(
                    site.name,
                    CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.quicksand_regular))
                )
            if (site.nbBikesAvailable > 0) {
                finalSpanny.append(" - ")
                    .append(
                        availableText,
                        CustomTypefaceSpan(
                            ResourcesCompat.getFont(
                                requireContext(),
                                R.font.quicksand_bold
                            )!!
                        )
                    )
            }
            requireView().findViewById<TextView>(R.id.textViewContainerName).text = finalSpanny
            // The first button is pre-clicked, so nbBikesAdult starts at that button's count and
            // the button shows as selected.
            requireView().findViewById<Button>(R.id.buttonRent1).performClick()

            // Validation passes the chosen count, the site id (an empty string when null) and the
            // site type to goToSummary.
            requireView().findViewById<Button>(R.id.buttonValidate).setOnClickListener {
                (activity as ActivityMain).goToSummary(nbBikesAdult, site.id ?: "", site.type)
            }
        } else {
            emptyContainerView?.show()
            containerUnavailableView?.gone()
            containerViewBookable?.gone()
            containerViewLongTime?.gone()
            containerView?.gone()

            // The empty panel follows the same order: show a panel that already exists, or inflate
            // its stub once.
            if (emptyContainerView == null) {
                emptyContainerView = requireView().findViewById<ViewStub>(R.id.stubEmpty).inflate()
            }

            requireView().findViewById<TextView>(R.id.textViewNbBike).text =
                SpanTextUtils.getSpanForTextAndColor(
                    getString(R.string.container_no_bike_available),
                    ContextCompat.getColor(applicationContext, R.color.koboo_primary)
                )
            requireView().findViewById<TextView>(R.id.textViewContainerName).text = site.name

            // The spinner started here is reverted by both the success and the error callback of
            // refreshRenterInfo.
            requireView().findViewById<CircularProgressButton>(R.id.buttonRefresh).setOnClickListener {
                requireView().findViewById<CircularProgressButton>(R.id.buttonRefresh).startAnimation()
                refreshRenterInfo()
            }

            // The notify button's label and action are set only when the subscription status comes
            // back, or at once when offline.
            getSubscription()
        }
    }

    private fun initButtons(buttons: Array<Button?>, nbBikesAvailable: Int) {
        // The button at index i is shown when nbBikesAvailable > i. Example: 2 shows the first two
        // buttons and hides the rest. Each array entry must be non-null.
        buttons.forEachIndexed { index, button -> initButton(button!!, nbBikesAvailable > index) }
    }

    /**
     * A disabled button is hidden and gets no click listener, so only shown buttons can call
     * displayWanted.
     */
    private fun initButton(button: Button, isEnable: Boolean) {
        if (isEnable) {
            val target = (button.tag as String).toInt()
            // A null transformation method keeps the button from transforming its text, for
            // example to all caps, so the spanned text and icon show as set.
            button.transformationMethod = null
            button.isEnabled = isEnable
            setButtonSpan(button, isEnable = isEnable)
            button.setOnClickListener { displayWanted(target, it as Button) }
            button.show()
        } else {
            button.gone()
        }
    }

    private fun setButtonSpan(button: Button, activated: Boolean = false, isEnable: Boolean) {
        val target = (button.tag as String).toInt()

        // Counts above 1 use the plural format string; 1 and below use the singular one.
        val text = if (target > 1) {
            getString(R.string.container_multi_bikes_format, target)
        } else {
            getString(R.string.container_one_bike_format, target)
        }
        // The selected look wins over the disabled look, and the unselected icon applies
        // otherwise.
        val drawableResource =
            when {
                activated -> R.drawable.rent_bike_button_selected_resgen
                !isEnable -> R.drawable.rent_bike_disable_resgen
                else -> R.drawable.rent_bike_button_unselected_resgen
            }
        val drawable = ContextCompat.getDrawable(requireContext(), drawableResource)!!
        // Build flavors whose name contains that substring draw the icon at 60 %. Example: a 100 ×
        // 80 px drawable gets bounds of 60 × 48.
        val scale: Float = when {
            BuildConfig.FLAVOR.contains("avon") -> 0.6F
            else -> 1F
        }
        drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale).toInt(), (drawable.intrinsicHeight * scale).toInt())

        // The ImageSpan replaces the second space with the drawable, and the first space separates
        // the icon from the text.
        val spanny = Spanny(text)
            .append(" ")
            .append(" ", ImageSpan(drawable, ImageSpan.ALIGN_BASELINE))

        button.text = spanny
    }

    private fun displayWanted(wantedNb: Int, button: Button) {
        nbBikesAdult = wantedNb
        // The previous button gets back its unselected look. Tapping the same button again skips
        // this and only reapplies the selected look.
        if (selectedButton != null && selectedButton != button) {
            setButtonSpan(selectedButton!!, isEnable = selectedButton?.isEnabled ?: true)
            selectedButton?.isSelected = false
        }
        selectedButton = button
        setButtonSpan(button, true, button.isEnabled)
        button.isSelected = true
    }

    private fun refreshRenterInfo() {
        // A blank resource value fetches every site; otherwise the list is requested for that
        // renter id.
        val renterID = getString(R.string.renter_id_openium)
        startQuery(
            if (renterID.isBlank()) {
                kobooApi.getSitesList()
            } else {
                kobooApi.getSitesList(renterID)
            },
            object : NetworkRequestCallback<List<Site>> {
                override fun onSuccess(result: List<Site>) {
                    view?.findViewById<CircularProgressButton>(R.id.buttonRefresh)?.revertAnimation()
                    // The list is written inside a Realm transaction, and nothing is written when
                    // realm is null. The selected site's flowable may then emit, but with
                    // siteMarker set it draws nothing.
                    realm?.executeTransaction {
                        ApiHelper.insertRentersInfo(it, result)
                    }

                    // The callback can arrive after the view is destroyed, and
                    // displayRenterInfoForSite calls requireView(), hence the guard.
                    if (isAlive) {
                        displayRenterInfoForSite()
                    }
                }

                // On error the panel is still redrawn, from whatever site data Realm already
                // holds.
                override fun onError(result: Result<List<Site>>) {
                    view?.findViewById<CircularProgressButton>(R.id.buttonRefresh)?.revertAnimation()
                    if (isAlive) {
                        displayRenterInfoForSite()
                    }
                }
            }
        )
    }

    private fun initNotifyButton(isSubscribe: Boolean) {
        // buttonNotify exists only once the empty panel is inflated; without it this method does
        // nothing.
        if (view?.findViewById<Button>(R.id.buttonNotify) != null) {
            // A subscribed state offers cancellation, and an unsubscribed state offers
            // subscription, so each tap flips the button on success.
            if (isSubscribe) {
                requireView().findViewById<Button>(R.id.buttonNotify).setText(R.string.container_no_bike_cancel_notify_button)
                requireView().findViewById<Button>(R.id.buttonNotify).setOnClickListener { unsubscribeToNotification() }
            } else {
                requireView().findViewById<Button>(R.id.buttonNotify).setText(R.string.container_no_bike_notify_button)
                requireView().findViewById<Button>(R.id.buttonNotify).setOnClickListener { subscribeToNotification() }
            }
        }
    }

    private fun unsubscribeToNotification() {
        // Without network no request is sent and only a toast is shown.
        if (applicationContext.hasNetwork) {
            oneTimeDisposable.add(
                kobooApiLogged.deleteSubscription(selectedSite?.id ?: "")
                    .fromIOToMain()
                    .subscribe({ result ->
                        if (result.response()?.code() == 204 || result.response()?.code() == 200) {
                            // Both 200 and 204 count as success. Any other code keeps the button
                            // as it is and shows the error text.
                            initNotifyButton(false)
                        } else {
                            Toast.makeText(applicationContext, result.getError(), Toast.LENGTH_LONG).show()
                        }
                    }, {
                        Toast.makeText(applicationContext, it.message, Toast.LENGTH_LONG).show()
                    })
            )
        } else {
            Toast.makeText(applicationContext, R.string.error_network, Toast.LENGTH_LONG).show()
        }
    }

    private fun subscribeToNotification() {
        if (applicationContext.hasNetwork) {
            oneTimeDisposable.add(
                kobooApiLogged.postSubscription(selectedSite?.id ?: "")
                    .fromIOToMain()
                    .subscribe({ result ->
                        if (result.response()?.code() == 204 || result.response()?.code() == 200) {
                            initNotifyButton(true)
                        } else {
                            Toast.makeText(applicationContext, result.getError(), Toast.LENGTH_LONG).show()
                        }
                    }, {
                        Timber.e(it)
                        toast(it.message ?: "", Toast.LENGTH_LONG)
                    })
            )
        } else {
            toast(R.string.error_network, Toast.LENGTH_LONG)
        }
    }


    /**
     * The status is requested for the selected site id, with an empty id when none is selected.
     */
    private fun getSubscription() {
        if (applicationContext.hasNetwork) {
            oneTimeDisposable.add(
                kobooApiLogged.getSubscription(selectedSite?.id ?: "")
                    .fromIOToMain()
                    .subscribe({ result ->
                        if (result.response()?.code() == 200 && result.response()?.body() != null && !result.isError) {
                            // The button follows the body's subscription flag only for a 200
                            // response with a body and no error; every other response shows the
                            // subscribe action.
                            initNotifyButton(result.response()!!.body()!!.subscription)
                        } else {
                            initNotifyButton(false)
                        }
                    }, {
                        Timber.e(it)
                        toast(it.message ?: "", Toast.LENGTH_LONG)
                    })
            )
        } else {
            // Offline, the button defaults to the subscribe action and a network error toast is
            // shown.
            initNotifyButton(false)
            toast(R.string.error_network, Toast.LENGTH_LONG)
        }
    }

    private fun displayLongTimeRentView(site: Site) {
        emptyContainerView?.gone()
        containerUnavailableView?.gone()
        containerView?.gone()
        containerViewBookable?.gone()
        containerViewLongTime?.show()
        requireView().findViewById<TextView>(R.id.textViewContainerName).text = site.name
        // The long-time stub is inflated once per view, and resetLongTimeBookView's
        // containerViewLongTime!! depends on this.
        if (containerViewLongTime == null) {
            containerViewLongTime = requireView().findViewById<ViewStub>(R.id.stubLongTimeRent).inflate()
        }
        // Listeners and the duration list are set up before the reset, so the reset hides rows
        // that the view state will show again later.
        initSelectorStartDateButton(site)
        initBikeTypeSelection(site)
        initDurationCheckBox(site)
        resetLongTimeBookView()

        // The observer is attached before onSiteSelected so the view model's state for this site
        // reaches the display methods.
        observerLongTimeRentViewState()
        viewModel.onSiteSelected(site)
    }

    private fun observerLongTimeRentViewState() {
        // Observing with viewLifecycleOwner ends delivery when the view is destroyed, so the
        // display methods do not touch a dead view.
        viewModel.viewState.observe(viewLifecycleOwner) {
            when(it) {
                is LongTimeRentViewModel.ViewState.UnComplete -> displayLongTimeBookRequestNoReady(it.request)
                is LongTimeRentViewModel.ViewState.BikeUnavailable -> displayLongTimeBikeUnavailable(it.request)
                is LongTimeRentViewModel.ViewState.BikeAvailable -> displayLongTimeBookRequestReady(it.request)
            }
        }
    }

    private fun initSelectorStartDateButton(site: Site) {
        requireView().findViewById<AppCompatButton>(R.id.selectLocationStartDateButton).apply {
            setOnClickListener {
                displayDatePicker(site)
            }
        }
    }

    private fun initBikeTypeSelection(site: Site) {
        // A bike type the site does not offer has its tile hidden. An offered type reports the
        // user's tap to the view model.
        if (site.isElectriAvailable) {
            requireView().findViewById<ConstraintLayout>(R.id.electricalBike).apply {
                setOnClickListener {
                   viewModel.onBikeTypeSelected(BikeType.ELECTRICAL)
                }
            }
        } else {
            requireView().findViewById<View>(R.id.electricalBike).apply {
                gone()
            }
        }

        if (site.isMechanicalAvailable) {
            requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).apply {
                setOnClickListener {
                    viewModel.onBikeTypeSelected(BikeType.TRADITIONAL)
                }
            }
        } else {
            requireView().findViewById<View>(R.id.traditionalBike).apply {
                gone()
            }
        }
    }

    private fun initDurationCheckBox(site: Site) {
        val lengthOptions = site.long_location_durations
        // Without durations the list and its title are hidden and the return skips all adapter
        // setup.
        if (lengthOptions.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.rentDurationRecycler).apply {
                gone()
            }
            requireView().findViewById<View>(R.id.rentDurationTitle).apply {
                gone()
            }
            return
        }

        requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler).apply {
            // The durations appear in a vertical grid of two columns.
            layoutManager = GridLayoutManager(requireContext(), 2, RecyclerView.VERTICAL, false)
        }

        // Only enabled durations are listed. Picking one tells the view model and then enables or
        // disables each bike tile for that duration.
        val adapter = AdapterLongTimeRentDuration(lengthOptions.toList().filter { it.is_enabled }, requireContext()) {
            viewModel.onDurationSelected(it)
            // When a duration allows only electric bikes, the electric tile is clicked for the
            // user and made non-clickable, so it stays selected. The traditional tile is disabled.
            if (it.is_electric_available) {
                requireView().findViewById<View>(R.id.electricalBike).enable()
                requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isClickable = true
                if (!it.is_mechanical_available) {
                    requireView().findViewById<ConstraintLayout>(R.id.electricalBike).callOnClick()
                    requireView().findViewById<ConstraintLayout>(R.id.electricalBike).isClickable = false
                }
            } else {
                requireView().findViewById<View>(R.id.electricalBike).disable()
            }
            // The traditional tile follows the same rule: it is auto-selected and locked when it
            // is the duration's only bike type.
            if (it.is_mechanical_available) {
                requireView().findViewById<View>(R.id.traditionalBike).enable()
                requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isClickable = true
                if (!it.is_electric_available) {
                    requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).callOnClick()
                    requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).isClickable = false
                }
            } else {
                requireView().findViewById<View>(R.id.traditionalBike).disable()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler).apply {
            this.adapter = adapter
        }

        requireView().findViewById<View>(R.id.rentDurationRecycler).show()
        requireView().findViewById<View>(R.id.rentDurationTitle).show()
    }

    private fun displayDatePicker(site: Site) {
        val calendar = Calendar.getInstance()
        val thisYear = calendar.get(Calendar.YEAR)
        val thisMonth = calendar.get(Calendar.MONTH)
        val thisDay = calendar.get(Calendar.DAY_OF_MONTH)

        // The picker opens on today's date, and only the site's selectable start days can be
        // chosen.
        val datePickerDialog = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                val calendar = Calendar.getInstance()
                // Only the date fields are set, so the time of day is the moment of picking.
                // Example: picking 3 June at 14:05 sends 3 June 14:05 in milliseconds.
                calendar.set(year, monthOfYear, dayOfMonth)
                viewModel.onStartBookingTimeSelected(calendar.timeInMillis)

            },
            thisYear, thisMonth, thisDay
        )
        datePickerDialog.setSelectableDays(site.longRentSelectableStartDaysWithinThisYear)
        // showNow commits the dialog at once on the parent fragment manager.
        datePickerDialog.showNow(parentFragmentManager, "DatePicker")
    }

    private fun resetLongTimeBookView() {
        // The book button stays disabled, and the unavailable, payment and price rows stay hidden,
        // until the view model's state says otherwise.
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).isEnabled = false
        requireView().findViewById<View>(R.id.unavailableBikeImage).gone()
        requireView().findViewById<View>(R.id.unavailableBikeText).gone()
        requireView().findViewById<View>(R.id.paymentMethodTitle).gone()
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
        requireView().findViewById<View>(R.id.priceTitle).gone()
        requireView().findViewById<View>(R.id.priceTextView).gone()
    }

    private fun displayLocationPrice(price: Int) {
        // The price comes in cents and is converted by centToEuroPrice before the format string
        // adds the currency.
        requireView().findViewById<TextView>(R.id.priceTextView).apply {
            text = SpanTextUtils.getSpanForTextAndColor(
                getString(
                    R.string.long_time_rental_total_price_label,
                    getString(R.string.container_price_cents_format, price.centToEuroPrice())
                ),
                requireContext().getColorCompat(R.color.koboo_primary)
            )
        }


        requireView().findViewById<View>(R.id.priceTitle).apply {
            show()
        }

        requireView().findViewById<View>(R.id.priceTextView).apply {
            show()
        }
    }

    private fun displayLongTimeBookRequestReady(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)

        // A ready request enables the button with the finalise label, and tapping it opens the
        // long-rent form for this request.
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).apply {
            isEnabled = true
            text = getString(R.string.long_time_rental_finalise)
            setOnClickListener {
                (activity as ActivityMain).goToLongRentForm(request)
            }
        }

        // The unavailable text and image a previous state may have shown are hidden here.
        requireView().findViewById<View>(R.id.unavailableBikeText).gone()
        requireView().findViewById<View>(R.id.unavailableBikeImage).gone()
    }

    private fun displayLongTimeBookRequestNoReady(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)

        // Only isEnabled changes, so the label and listener of an earlier state stay in place.
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).apply {
            isEnabled = false
        }
    }

    private fun displayLongTimeBikeUnavailable(request: LongTimeBookRequest) {
        displayLongTimeRequest(request)

        // An unavailable bike still opens the same form, labelled as a wait list.
        containerViewLongTime!!.findViewById<CircularProgressButton>(R.id.buttonBook).apply {
            text = getString(R.string.long_time_rental_wait_list)
            isEnabled = true
            setOnClickListener {
                (activity as ActivityMain).goToLongRentForm(request)
            }
        }

        val phoneNumber = selectedSite?.phone ?: ""
        // The string resource is filled with the site's phone number, and a click span is then
        // laid over the number.
        val unavailableText =SpanTextUtils.getSpanForTextAndColor(
            String.format(getString(R.string.long_time_rental_unavailable), phoneNumber),
            requireContext().getColorCompat(R.color.koboo_primary)
        )
        // The span covers the first occurrence of the number in the text. Tapping it opens the
        // dialer with that number.
        unavailableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$phoneNumber")
                    startActivity(intent)
                }
            },
            unavailableText.indexOf(phoneNumber),
            unavailableText.indexOf(phoneNumber) + phoneNumber.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )

        requireView().findViewById<TextView>(R.id.unavailableBikeText).apply {
            setText(unavailableText)
            // LinkMovementMethod is needed for the ClickableSpan to receive taps in a TextView.
            movementMethod = LinkMovementMethod.getInstance()
        }

        requireView().findViewById<View>(R.id.unavailableBikeText).show()
        requireView().findViewById<View>(R.id.unavailableBikeImage).show()
        // The payment choice that displayLongTimeRequest may have shown is hidden again for an
        // unavailable bike.
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
    }

    private fun displayPaymentMethodChoice(request: LongTimeBookRequest) {
        // price(false) is the full amount and price(true) the monthly amount. If either is null
        // the choice is not shown.
        val immediatePrice = request.price(false)
        val monthlyPrice = request.price(true)

        if (immediatePrice == null || monthlyPrice == null) {
            return
        }

        requireView().findViewById<RadioButton>(R.id.immediatePaymentButton).apply {
            val totalPrice = getString(R.string.container_price_cents_format, immediatePrice.centToEuroPrice())
            val text = getString(R.string.long_time_rental_payment_now, totalPrice)
            this.text = SpanTextUtils.getSpanForTextAndFont(requireContext(), text, R.font.quicksand_bold)
        }

        request.duration?.let {
            requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).apply {
                val monthlyPriceString = getString(R.string.container_price_cents_format, monthlyPrice.centToEuroPrice())
                // The monthly label shows the duration's month count and the monthly price.
                // Without a duration the monthly button keeps its old text.
                val text = getString(R.string.long_time_rental_monthly_payment, it.monthCount().toString(), monthlyPriceString)
                this.text = SpanTextUtils.getSpanForTextAndFont(requireContext(), text, R.font.quicksand_bold)
            }
        }

        requireView().findViewById<View>(R.id.paymentMethodTitle).apply {
            show()
        }
        requireView().findViewById<View>(R.id.paymentMethodLayout).apply {
            show()
        }

        // The view model is told monthly payment is on only when the monthly radio button is the
        // one checked.
        requireView().findViewById<RadioGroup>(R.id.paymentMethodRadioGroup).setOnCheckedChangeListener { _, id ->
            viewModel.onPaiedMonthlyChange(id == requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).id)
        }
    }

    private fun hidePaymentMethodChoice() {
        requireView().findViewById<View>(R.id.paymentMethodTitle).gone()
        requireView().findViewById<View>(R.id.paymentMethodLayout).gone()
    }

    private fun displayLongTimeRequest(request: LongTimeBookRequest) {
        // The payment choice is hidden first and shown again only when the duration allows monthly
        // payment.
        hidePaymentMethodChoice()

        // Price and payment rows depend on the chosen duration, so a request without one shows
        // neither.
        request.duration?.let { rentDuration ->
            request.price(false)?.let {
                displayLocationPrice(it)
            }

            if (rentDuration.can_be_paid_monthly) {
                displayPaymentMethodChoice(request)
            } else {
                // A duration that cannot be paid monthly forces the view model back to immediate
                // payment.
                viewModel.onPaiedMonthlyChange(false)
                hidePaymentMethodChoice()
            }
        }

        request.startDate?.let {
            displayStartDate(it)
        }

        request.bikeType?.let {
            displayBikeType(it)
        }

        // A true flag checks the monthly button. false or null leaves the radio group as it is.
        when (request.isPaiedMonthly) {
            true -> requireView().findViewById<RadioButton>(R.id.monthlyPaymentButton).apply {
                isChecked = true
            }
            false -> Unit
        }
        // The chosen duration is highlighted in the list so it matches the request.
        request.duration?.let {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.rentDurationRecycler)
            // The cast expects the adapter that initDurationCheckBox installed on this
            // RecyclerView.
            val adapter = recyclerView.adapter as AdapterLongTimeRentDuration
            adapter.select(it)
        }
    }

    private fun displayStartDate(time: Long) {
        // The start date is shown as weekday, day, month name and year in the device locale.
        val simpleDateFormat = SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault())
        requireView().findViewById<AppCompatButton>(R.id.selectLocationStartDateButton).apply {
            text = simpleDateFormat.format(Date(time))
        }
    }

    private fun displayBikeType(bikeType: String) {
        // The request's bike type is compared with the enum names; any other value leaves both
        // tiles as they are.
        when (bikeType) {
            BikeType.ELECTRICAL.name -> {
                requireView().findViewById<ConstraintLayout>(R.id.electricalBike).apply {
                    isSelected = true
                }
                requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).apply {
                    isSelected = false
                }
            }
            BikeType.TRADITIONAL.name -> {
                requireView().findViewById<ConstraintLayout>(R.id.electricalBike).apply {
                    isSelected = false
                }
                requireView().findViewById<ConstraintLayout>(R.id.traditionalBike).apply {
                    isSelected = true
                }
            }
        }
    }

    /* BOOKABLE WIDGET */

    private fun displayBookableRenterInfo(site: Site) {
        // The other panels are hidden, and the bookable stub is inflated only on first use.
        emptyContainerView?.gone()
        containerUnavailableView?.gone()
        containerView?.gone()
        containerViewLongTime?.gone()
        containerViewBookable?.show()

        if (containerViewBookable == null) {
            containerViewBookable = requireView().findViewById<ViewStub>(R.id.stubBookable).inflate()
        }
        requireView().findViewById<TextView>(R.id.textViewContainerName).text = site.name

        // Day chips are rebuilt on every display, so a refresh does not duplicate them.
        requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).removeAllViews()
        for (i in 0 until MAX_DAY_TO_BOOK_BEFORE_LOCATION) {
            val date = getDaysFromNow(i)
            // A day gets a chip if the site is open all the time, or if its business-hours entry
            // for that weekday is open. Example: closed on Sunday and today Saturday gives
            // Saturday, Monday, Tuesday, Wednesday and Thursday.
            if (site.is_open_all_time || site.business_hours?.firstOrNull {
                    Day.getFromId(it.day) == CalendarDayToDate(
                        Calendar.getInstance().apply { timeInMillis = date.time }
                            .get(Calendar.DAY_OF_WEEK)
                    )
                }?.is_open == true) {
                // With attachToRoot true, inflate returns the radio group itself, so its last
                // child is the chip just added.
                val radioGroup = layoutInflater.inflate(R.layout.item_chip, requireView().findViewById<ViewGroup>(R.id.radioGroupDayList), true) as RadioGroup
                val newView = radioGroup.lastChild() as DatedRadioButton
                // Example: a French locale gives "lundi 3", capitalised to "Lundi 3".
                newView.text = simpleDateFormat.format(date).capitalize()
                // The chip stores the day offset, not its position, so getBookableTimeSelected
                // rebuilds the same date even when closed days were skipped.
                newView.day = i
            }
        }

        // The listener is set before the first chip is checked, so that check already triggers the
        // time defaults, the reset of counts and the availability query.
        requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).setOnCheckedChangeListener { _, _ ->
            setTimeButtons(site)
            updateNbBikesForAdultAndChild(true)//IMPORTANT! on ne reset pas les valeurs en saisissant les nb bikes mais comme on change de jour, on reset les valeurs
            // Availability is requested for the newly selected day and time.
            updateAvailableBikes()
        }
        (requireView().findViewById<ViewGroup>(R.id.radioGroupDayList)[0] as RadioButton).isChecked = true
        // The time buttons are set again for the checked first chip, which has to be checked for
        // getBookableTimeSelected to work.
        setTimeButtons(site)

        requireView().findViewById<Button>(R.id.hourButton).setOnClickListener { showTimeDialog(site) }
        requireView().findViewById<Button>(R.id.minuteButton).setOnClickListener { showTimeDialog(site) }

        val listId = requireContext().resources.getStringArray(R.array.renter_ids_limited_to_one_bike)
        // For renters limited to one bike the fields cannot be typed in. A tap on adult sets 1
        // adult and 0 children, and a tap on child sets the reverse.
        if (listId.contains(site.renter_info_id)) {
            requireView().findViewById<EditText>(R.id.adultEditText).apply {
                this.inputType = InputType.TYPE_NULL
                this.isClickable = true
                this.isFocusable = false
                this.setOnClickListener {
                    requireView().findViewById<EditText>(R.id.adultEditText).setText("1")
                    requireView().findViewById<EditText>(R.id.childEditText).setText("0")
                }
            }
            requireView().findViewById<EditText>(R.id.childEditText).apply {
                this.inputType = InputType.TYPE_NULL
                this.isClickable = true
                this.isFocusable = false
                this.setOnClickListener {
                    requireView().findViewById<EditText>(R.id.adultEditText).setText("0")
                    requireView().findViewById<EditText>(R.id.childEditText).setText("1")
                }
            }
        }
        // RxTextView.textChanges emits the current text when subscribed, so the slots and labels
        // are drawn for the default count at once.
        requireView().findViewById<EditText>(R.id.adultEditText).setText(DEFAULT_ADULT_NB_BIKES.toString())
        RxTextView.textChanges(requireView().findViewById<TextView>(R.id.adultEditText))
            .subscribe({
                updateSlotView(site)
                updateNbBikesForAdultAndChild()
            }, {
                Timber.e(it)
            })
            .addTo(oneTimeDisposable)

        // Both fields feed the same updates, and the price and slots use their total.
        requireView().findViewById<EditText>(R.id.childEditText).setText(DEFAULT_CHILD_NB_BIKES.toString())
        RxTextView.textChanges(requireView().findViewById<TextView>(R.id.childEditText))
            .subscribe({
                updateSlotView(site)
                updateNbBikesForAdultAndChild()
            }, {
                Timber.e(it)
            })
            .addTo(oneTimeDisposable)

        requireView().findViewById<CircularProgressButton>(R.id.buttonBook).setOnClickListener {
            // Counts outside 1 to 4 show a dialog and stop here, before any login or booking.
            if (checkIfWeCanCallBookableBookWS()) {
                // With no signed-in user, login opens first, and onActivityResult books once it
                // returns OK.
                if (authFirebase.currentUser == null) {
                    startActivityForResult(Intent(context, ActivityLoginOrRegister::class.java), REQUEST_LOGIN_AND_BOOK)
                } else {
                    bookRenter()
                }
            }
        }
    }

    private fun updateAvailableBikes() {
        val startDate = getBookableTimeSelected()
        // The window runs from the selected time to 24 hours later, both in seconds. The arguments
        // are evaluated left to right, so the start is read before add moves the calendar.
        startQuery(kobooApi.getNbBikesAvailable(
            selectedSite?.id ?: "",
            startDate.timeInSeconds,
            startDate.apply { add(Calendar.DATE, 1) }.timeInSeconds //+24h
        ),
            object : NetworkRequestCallback<List<ResponseBookableBookNbBikesAvailable>> {
                override fun onSuccess(result: List<ResponseBookableBookNbBikesAvailable>) {
                    // Only the first result is used. An empty list sets both counts to 0, which
                    // the labels show as none available.
                    result.firstOrNull().let {
                        nbAdultBikesAvailable = it?.nb_adult_bikes ?: 0
                        nbChildrenBikesAvailable = it?.nb_children_bikes ?: 0
                        updateNbBikesForAdultAndChild()
                    }
                }
                override fun onError(result: Result<List<ResponseBookableBookNbBikesAvailable>>) {
                    updateNbBikesForAdultAndChild(true)//IMPORTANT! comme l'appel API est KO, prendre ces valeurs dans la foulée comme de vrais valeurs est incohérent car on les a jamais initialisé, donc il faut tout reset avec null
                }
            })
    }

    private fun updateNbBikesForAdultAndChild(isResetValuesEnabled : Boolean = false) {
        // Resetting drops the known counts, so the labels lose their parentheses until a new
        // availability result arrives.
        if(isResetValuesEnabled) {
            nbAdultBikesAvailable = null
            nbChildrenBikesAvailable = null
        }
        // Empty or non-numeric text counts as 0.
        val nbAdult = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val nbChildren = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0

        val adult = getString(if(nbAdult > 1) R.string.seasonnalrent_adults else R.string.seasonnalrent_adult)
        // null shows no count, 0 and 1 have their own strings, and larger counts use the plural
        // format.
        val adultsBikesAvailable : String? = when (nbAdultBikesAvailable) {
            null -> null
            0 -> getString(R.string.container_nb_free_bike_none)
            1 -> getString(R.string.container_nb_free_bike_single)
            else -> getString(R.string.container_nb_free_bike_plurial_format, nbAdultBikesAvailable)
        }
        // Example: 2 adults and 3 available give the plural adult label followed by the formatted
        // count in parentheses. A null count leaves a trailing space.
        requireView().findViewById<TextView>(R.id.textViewAdultNbBikesAvailable).text = "$adult ${if(adultsBikesAvailable == null) "" else "($adultsBikesAvailable)"}"

        val childrens = getString(if(nbChildren > 1) R.string.seasonnalrent_childs else R.string.seasonnalrent_child)
        val childrenBikesAvailable : String? = when (nbChildrenBikesAvailable) {
            null -> null
            0 -> getString(R.string.container_nb_free_bike_none)
            1 -> getString(R.string.container_nb_free_bike_single)
            else -> getString(R.string.container_nb_free_bike_plurial_format, nbChildrenBikesAvailable)
        }
        requireView().findViewById<TextView>(R.id.textViewChildNbBikesAvailable).text = "$childrens ${if(childrenBikesAvailable == null) "" else "($childrenBikesAvailable)"}"
    }

    /**
     * This adds days going forward from now and keeps the current time of day.
     * getDaysFromNow(2) called on a Monday at 15:42 returns Wednesday at 15:42.
     */
    private fun getDaysFromNow(days: Int): Date {
        // add, unlike roll, carries across month and year ends. Example: 30 December plus 2 days
        // gives 1 January of the next year.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, days)
        return calendar.time
    }

    private fun updateSlotView(site: Site) {
        val nbAdult = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val nbChildren = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0
        // The total never goes below 1. Example: 0 adults and 0 children count as 1, which picks
        // the single-bike price label.
        val nbTotalBike = if (nbAdult + nbChildren < 1) 1 else nbAdult + nbChildren
        requireView().findViewById<TextView>(R.id.textViewPriceForAmountOfBikes)
            .text = if (nbTotalBike == 1) getString(R.string.seasonnalrent_price) else getString(R.string.seasonnalrent_prices, nbTotalBike.toString())

        // The slots view receives the site's slots and the total bike count.
        requireView().findViewById<SlotsView>(R.id.slotsView)
            .initWithSlots(site.slots, nbTotalBike, -1, null)
    }

    private fun showTimeDialog(site: Site) {
        // The hour is written unpadded, and the minute is padded to two digits. Example: 9:5 shows
        // as "9" and "05".
        val onTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute, _ ->
            requireView().findViewById<Button>(R.id.hourButton).text = hour.toString()
            requireView().findViewById<Button>(R.id.minuteButton).text = minute.toString()
                .let { if (it.length == 1) "0$it" else it }
        }
        // The picker opens at the time already on the buttons, which must hold integer text.
        val defaultTimeHour = requireView().findViewById<Button>(R.id.hourButton).text.toString().toInt()
        val defaultTimeMinute = requireView().findViewById<Button>(R.id.minuteButton).text.toString().toInt()
        // The last argument puts the picker in 24-hour mode.
        val timePickerDialog = TimePickerDialog.newInstance(onTimeSetListener, defaultTimeHour, defaultTimeMinute, true)
        // The limiter is applied only to sites with business hours; open-all-time sites allow any
        // time.
        if (!site.is_open_all_time) {
            timePickerDialog.setTimepointLimiter(getTimeLimiter(site))
        }
        timePickerDialog.show(childFragmentManager, "time_picker_dialog")
    }

    private fun setTimeButtons(site: Site) {
        // This reads the selected day together with the current button time, or 11:00 when the
        // buttons are empty.
        val calendarSelected = getBookableTimeSelected()
        var defaultHours = calendarSelected.get(Calendar.HOUR_OF_DAY)
        var defaultMin = calendarSelected.get(Calendar.MINUTE)

        // A restricted site has that time moved by the limiter to the nearest allowed minute; an
        // open-all-time site keeps it.
        if (!site.is_open_all_time) {
            val roundTime =
                getTimeLimiter(site).roundToNearest(Timepoint(defaultHours, defaultMin, 0), null, Timepoint.TYPE.MINUTE)
            defaultHours = roundTime.hour
            defaultMin = roundTime.minute
        }
        requireView().findViewById<Button>(R.id.hourButton).text = defaultHours.toString()
        requireView().findViewById<Button>(R.id.minuteButton).text = String.format("%02d", defaultMin)
    }

    private fun getTimeLimiter(site: Site): DoubleRangeTimePointLimiter {
        val selectedDay = getBookableTimeSelected()

        // This needs business_hours to be non-null. If no entry matches the selected weekday, both
        // ranges stay null.
        val masterDay = site.business_hours!!.firstOrNull {
            val dayToDate = Day.getFromId(it.day)
            dayToDate == CalendarDayToDate(selectedDay.get(Calendar.DAY_OF_WEEK))
        }

        var timeRangeAM: TimeRange? = null
        var timeRangePM: TimeRange? = null

        // This flag tells the morning block whether it is also the last range of the day.
        var hasAfternoonRange = true
        masterDay?.let {
            //On doit traiter PM en premier pour savoir si les heures sont superposer, afin d'adapter le compting du schedule AM
            if (it.afternoon_start != null && it.afternoon_end != null) {
                // Each "HH:mm" string is parsed into a Timepoint. A failed parse returns no
                // afternoon range.
                val startTimePM = simpleHourFormat.parse(it.afternoon_start!!)?.time?.fromMillisToTimepoint()
                val endTimePM = simpleHourFormat.parse(it.afternoon_end!!)?.time?.fromMillisToTimepoint()
                if (startTimePM != null && endTimePM != null) {
                    // The last start is 30 minutes before closing. maxOf keeps the end from
                    // falling before the start. Example: 14:00 to 18:00 gives 14:00 to 17:30, and
                    // 14:00 to 14:15 gives 14:00 to 14:00.
                    endTimePM.add(Timepoint.TYPE.MINUTE, -30)
                    timeRangePM = TimeRange(
                        startTimePM,
                        maxOf(endTimePM, startTimePM)
                    )
                } else {
                    hasAfternoonRange = false
                }
            } else {
                hasAfternoonRange = false
            }

            if (it.morning_start != null && it.morning_end != null) {
                val startTimeAM = simpleHourFormat.parse(it.morning_start!!)?.time?.fromMillisToTimepoint()
                val endTimeAM = simpleHourFormat.parse(it.morning_end!!)?.time?.fromMillisToTimepoint()
                if (startTimeAM != null && endTimeAM != null) {
                    // The morning end loses 30 minutes only when there is no afternoon range.
                    // Example: 09:00 to 12:00 stays as it is with an afternoon, and becomes 09:00
                    // to 11:30 without one.
                    if (!hasAfternoonRange) {
                        endTimeAM.add(Timepoint.TYPE.MINUTE, -30)
                    }
                    timeRangeAM = TimeRange(
                        startTimeAM,
                        maxOf(endTimeAM, startTimeAM)
                    )
                }
            }
        }
        // Either range may be null here.
        return DoubleRangeTimePointLimiter(timeRangeAM, timeRangePM)
    }

    private fun checkIfWeCanCallBookableBookWS(): Boolean {
        val nbAdult = requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
        val nbChildren = requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0
        return when {
            // More than four bikes in total, such as 3 adults and 2 children, shows the maximum
            // dialog; a total of 0 shows the empty dialog.
            nbAdult + nbChildren > 4 -> {
                showDialogBikeRentNbBikeMoreThanMax()
                false
            }
            nbAdult + nbChildren == 0 -> {
                showDialogBikeRentNbBikeEmpty()
                false
            }
            else -> true
        }
    }

    private fun showDialogBikeRentNbBikeMoreThanMax() {
        childFragmentManager.beginTransaction()
            .add(DialogBikeRentBookableNbBikesMoreThanMax(), "dialog_bike_rent_nb_bike_more_than_max")
            .commitAllowingStateLoss()
    }

    private fun showDialogBikeRentNbBikeEmpty() {
        childFragmentManager.beginTransaction()
            .add(DialogBikeRentBookableNbBikeEmpty(), "dialog_bike_rent_nb_bike_empty")
            .commitAllowingStateLoss()
    }

    private fun bookRenter() {
        requireView().findViewById<CircularProgressButton>(R.id.buttonBook).startAnimation()
        // The loading dialog is kept so that both callbacks can dismiss it.
        val dialogRentLoading = showDialogBikeRentBookableRentLoading()

        // The request holds the site id (empty when none is selected), the selected time in
        // seconds, then the child count and then the adult count.
        val observable = kobooApiLogged.postBookableBook(
            PostBookableBook(
                selectedSite?.id ?: "",
                getBookableTimeSelected().timeInSeconds,
                requireView().findViewById<EditText>(R.id.childEditText).text.toString().toIntOrNull() ?: 0,
                requireView().findViewById<EditText>(R.id.adultEditText).text.toString().toIntOrNull() ?: 0
            )
        )
        // The request starts 500 ms after subscription.
        val observableDelay = observable.delaySubscription(500L, TimeUnit.MILLISECONDS)
        startQuery(observableDelay, object : NetworkRequestCallback<ResponseBody> {
            override fun onSuccess(result: ResponseBody) {
                view?.findViewById<CircularProgressButton>(R.id.buttonBook)?.revertAnimation()
                dialogRentLoading.dismiss()
                showDialogBikeRentBookableRentSuccess()
            }

            // Every failure reverts the spinner and dismisses the loader first.
            override fun onError(result: Result<ResponseBody>) {
                view?.findViewById<CircularProgressButton>(R.id.buttonBook)?.revertAnimation()
                dialogRentLoading.dismiss()
                // A 404 shows the no-site dialog; any other error, including one with no response,
                // shows the not-enough-bikes dialog.
                if (result.response()?.code() == 404) {
                    showDialogBikeRentBookableRentErrorNoContainerFound()
                } else {
                    showDialogBikeRentBookableRentErrorNoMoreBike()
                }
            }
        })
    }

    private fun getBookableTimeSelected(): Calendar {
        // A chip must be checked, or the !! throws. Its stored offset becomes a date that keeps
        // the current time of day.
        val day = getDaysFromNow((requireView().findViewById<RadioGroup>(R.id.radioGroupDayList)
            .findViewById<View>(requireView().findViewById<RadioGroup>(R.id.radioGroupDayList).checkedRadioButtonId) as DatedRadioButton?
                )!!.day
        )

        // Example: a chip with day 2 and buttons reading "9" and "05" give the date two days from
        // now at 09:05.
        val hour = when {
            requireView().findViewById<Button>(R.id.hourButton).text.isEmpty() -> DEFAULT_HOURS
            else -> requireView().findViewById<Button>(R.id.hourButton).text.toString().toInt()
        }
        val min = when {
            requireView().findViewById<Button>(R.id.minuteButton).text.isEmpty() -> DEFAULT_MINUTES
            else -> requireView().findViewById<Button>(R.id.minuteButton).text.toString().toInt()
        }

        // Only the hour and minute are overwritten. Seconds and milliseconds keep the values from
        // the moment getDaysFromNow ran, and they carry into timeInSeconds.
        return Calendar.getInstance().apply {
            time = day
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
        }
    }

    private fun showDialogBikeRentBookableRentLoading(): AbstractDialog {
        val dialog = DialogBikeRentBookableRentLoading()
        childFragmentManager.beginTransaction()
            .add(dialog, "dialog_bike_rent_bookable_rent_loading")
            .commitAllowingStateLoss()
        // The dialog is returned so that bookRenter can dismiss it when the request ends.
        return dialog
    }

    private fun showDialogBikeRentBookableRentSuccess() {
        childFragmentManager.beginTransaction()
            .add(DialogBikeRentBookableRentSuccess(), "dialog_bike_rent_bookable_rent_success")
            .commitAllowingStateLoss()
    }

    private fun showDialogBikeRentBookableRentErrorNoContainerFound() {
        childFragmentManager.beginTransaction()
            .add(DialogErrorNoContainerFound(), "dialog_bike_rent_bookable_rent_error_no_container_found")
            .commitAllowingStateLoss()
    }

    private fun showDialogBikeRentBookableRentErrorNoMoreBike() {
        childFragmentManager.beginTransaction()
            .add(DialogErrorNotEnoughBike(), "dialog_error_not_enough_bike")
            .commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful login books with the form values as they are now; a cancelled login books
        // nothing.
        if (requestCode == REQUEST_LOGIN_AND_BOOK && resultCode == Activity.RESULT_OK) {
            bookRenter()
        }
    }
}
