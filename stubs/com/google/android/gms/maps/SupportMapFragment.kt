// Stand-in for Google Play services' map fragment: a plain view in the layout, and one GoogleMap
// (see GoogleMap.kt) that getMapAsync hands on, on the main thread, once the view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (callbacks.isNotEmpty()) deliver()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks += callback
        if (view != null) deliver()
    }

    private fun deliver() {
        Handler(Looper.getMainLooper()).post {
            while (callbacks.isNotEmpty()) callbacks.removeAt(0).onMapReady(map)
        }
    }
}
