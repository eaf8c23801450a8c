package com.example.planetenweg

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng

/**
 *
 * Star holds information about a star
 *
 * @property diameter real stars diameter
 * @property modeldiameter small diameter used in the model
 */
class Star(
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
    val diameter: Double
): CelestialObject(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance) {
    /**
     * Small diameter used as a solar system model. Real diameter -> downscale -> modeldiameter
     */
    var modeldiameter = downscale(diameter)

    /**
     * Constructor taking all values
     */
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng,
                strokeWidth: Float, visibility: Boolean, marker: Boolean, circle: Boolean, distance: Double, diameter: Double,
                modeldiameter: Double, objectCircle: Circle, approached: Boolean)
            : this(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates, visibility, marker, circle, distance,
        diameter) {
        this.strokeWidth = strokeWidth
        this.modeldiameter = modeldiameter
        this.objectCircle = objectCircle
        this.approached = approached
    }
}
