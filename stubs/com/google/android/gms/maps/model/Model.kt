// Plain stand-in for the map model classes of com.google.android.gms.maps.model (see GoogleMap.kt).
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(@DrawableRes val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(@DrawableRes resourceId: Int) = BitmapDescriptor(resourceId)
}

class CircleOptions {
    var center: LatLng? = null; private set
    var radius = 0.0; private set
    var fillColor = 0; private set
    var strokeWidth = 10f; private set
    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Circle internal constructor(val options: CircleOptions)

class MarkerOptions {
    var icon: BitmapDescriptor? = null; private set
    var position: LatLng? = null; private set
    var title: String? = null; private set
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
    /**
     * anchor ignores both values and returns the options unchanged; Google Maps stores them as the
     * icon's anchor.
     */
    fun anchor(u: Float, v: Float) = this
    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
}

class Marker internal constructor(options: MarkerOptions) {
    val icon = options.icon
    val position = options.position!!
    val title = options.title
    var tag: Any? = null
}
