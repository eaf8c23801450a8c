package com.example.planetenweg

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng

/**
 * Planet holds information about a planet
 *
 * @property diameter real planet diameter
 * @property orbitperiod orbit period
 * @property modeldiameter small diameter used in the model
 *
 */
class Planet(
    name: String,
    nameNominativ: String,
    nameDativ: String,
    imageRes: String,
    longInfo: String,
    coordinates: LatLng,
    visibility: Boolean,
    marker: Boolean,
    circle: Boolean,
    distance: Double,
    val diameter: Double,
    val orbitperiod: Double
) : CelestialObject(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance) {
    /**
     * Small diameter used as a solar system model. Real diameter -> downscale -> modeldiameter
     */
    var modeldiameter: Double = downscale(diameter)

    /**
     * Constructor taking all values
     */
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng,
                strokeWidth: Float, visibility: Boolean, marker: Boolean, circle: Boolean, distance: Double, diameter: Double,
                orbitperiod: Double, modeldiameter: Double, objectCircle: Circle,approached: Boolean)
            : this(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance,
        diameter, orbitperiod) {
        this.strokeWidth = strokeWidth
        this.modeldiameter = modeldiameter
        this.objectCircle = objectCircle
        this.approached = approached
    }
}
