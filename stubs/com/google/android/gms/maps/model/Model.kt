// Stand-in for Google Play services' map model classes (see GoogleMap.kt): they hold the values given.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Values are kept as given and compared by identity; Play services' LatLng clamps latitude to
 * -90..90, wraps longitude into -180..180 and compares by value.
 */
class LatLng(val latitude: Double, val longitude: Double) {
    override fun toString() = "lat/lng: ($latitude,$longitude)"
}

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId, null)

    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(0, bitmap)
}

class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var visible = true; private set
    var icon: BitmapDescriptor? = null; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var zIndex = 0f; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun visible(shown: Boolean) = apply { visible = shown }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position!!
    val title = options.title
    val snippet = options.snippet
    val icon = options.icon
    var isVisible = options.visible
    var zIndex = options.zIndex
    var tag: Any? = null

    fun remove() {
        map.markers.remove(this)
    }
}

class CircleOptions {
    var center: LatLng? = null; private set
    var radius = 0.0; private set
    var strokeWidth = 10f; private set
    var strokeColor = 0xFF000000.toInt(); private set
    var visible = true; private set
    var clickable = false; private set
    var zIndex = 0f; private set

    fun center(latLng: LatLng?) = apply { center = latLng }
    fun radius(metres: Double) = apply { radius = metres }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun visible(shown: Boolean) = apply { visible = shown }
    fun clickable(taps: Boolean) = apply { clickable = taps }
    fun zIndex(z: Float) = apply { zIndex = z }
}

class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    val center = options.center
    /**
     * These are fixed once the circle is created, unlike Play services' Circle, which has
     * setRadius and setCenter.
     */
    val radius = options.radius
    val isClickable = options.clickable
    var strokeWidth = options.strokeWidth
    var strokeColor = options.strokeColor
    var fillColor = 0
    var isVisible = options.visible
    var zIndex = options.zIndex
    var tag: Any? = null

    fun remove() {
        map.circles.remove(this)
    }
}
