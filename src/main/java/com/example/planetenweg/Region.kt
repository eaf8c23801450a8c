package com.example.planetenweg

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng

/**
 * Region holds information about a region
 *
 * @property extent extent of the region
 * @property orbitperiod orbit period
 * @property modelextent extent used for the model
 *
 */
class Region(
    name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng?,
    visibility: Boolean, marker: Boolean, circle: Boolean, distance: Double, val extent: Double, val orbitperiod: Double
) : CelestialObject(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance) {

    /**
     * Small extent used as a solar system model. Real extent -> downscale -> modelextent
     */
    var modelextent: Double = downscale(extent)

    /**
     * Every region starts with a stroke width of 25 unless the secondary constructor is given another.
     */
    override var strokeWidth = 25f

    /**
     * Constructor taking all values
     */
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng,
                strokeWidth: Float, visibility: Boolean, marker: Boolean, circle: Boolean, distance: Double, extent: Double,
                orbitperiod: Double, modelextent: Double, objectCircle: Circle,approached: Boolean)
            : this(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance,
        extent, orbitperiod) {
        this.strokeWidth = strokeWidth
        this.modelextent = modelextent
        this.objectCircle = objectCircle
        this.approached = approached
    }
}
