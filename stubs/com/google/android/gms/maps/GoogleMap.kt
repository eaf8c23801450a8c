// Stand-in for Google Play services' maps API (its renderer lives in an app that a phone has and can't
// run here): the map keeps what the app adds to it and where its camera stands, and draws nothing.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var circleClickListener: OnCircleClickListener? = null
        private set

    fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers += it }

    fun addCircle(options: CircleOptions) = Circle(this, options).also { circles += it }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition)
    }

    /**
     * The camera jumps at once and no animation runs, so cameraPosition holds the new target as
     * soon as this returns; a real map reaches it only when the animation ends.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCircleClickListener(listener: OnCircleClickListener?) {
        circleClickListener = listener
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    interface OnCircleClickListener {
        fun onCircleClick(circle: Circle?)
    }
}

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = false
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate { CameraPosition(latLng!!, zoom) }

    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

    fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom) }
}
