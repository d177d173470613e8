// Plain stand-in for Google Maps (com.google.android.gms.maps: a renderer backed by Play services,
// not served here). It draws nothing: the map fragment lists its markers, each row showing the
// info window that the adapter gives, and a tap on a row is a tap on that marker's info window.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class UiSettings {
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
    var isZoomGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor() {

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var camera: CameraUpdate? = null
        private set
    val markers = ArrayList<Marker>()
    val circles = ArrayList<Circle>()
    internal var container: LinearLayout? = null
    private var infoWindowAdapter: InfoWindowAdapter? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null

    fun clear() {
        markers.clear()
        circles.clear()
        redraw()
    }

    /**
     * Unlike markers, circles are only kept in the list and are never drawn.
     */
    fun addCircle(options: CircleOptions) = Circle(options).also { circles.add(it) }

    fun addMarker(options: MarkerOptions) = Marker(options).also { markers.add(it); redraw() }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        container?.setPadding(left, top, right, bottom)
    }

    fun moveCamera(update: CameraUpdate) {
        // Only records the update and nothing moves, whereas Google Maps repositions the view.
        camera = update
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
        redraw()
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }

    internal fun redraw() {
        val container = container ?: return
        container.removeAllViews()
        markers.forEach { marker ->
            container.addView(LinearLayout(container.context).apply {
                addView(ImageView(context).apply { marker.icon?.let { setImageResource(it.resourceId) } })
                // Every marker gets a row with getInfoContents or its title, and getInfoWindow is
                // never called. Google Maps tries getInfoWindow first and shows a window only for
                // the selected marker.
                addView(infoWindowAdapter?.getInfoContents(marker) ?: TextView(context).apply { text = marker.title })
                setOnClickListener { onInfoWindowClickListener?.onInfoWindowClick(marker) }
            })
        }
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val pending = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }.also { map.container = it; map.redraw() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pending.forEach { it.onMapReady(map) }
        pending.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else pending.add(callback)
    }

    companion object {
        @JvmStatic
        fun newInstance() = SupportMapFragment()
    }
}
