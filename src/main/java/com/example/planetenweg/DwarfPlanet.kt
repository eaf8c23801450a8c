/*
 * Extends CelestialObject with a diameter, an orbit period and a scaled model diameter. The first
 * constructor derives modeldiameter from diameter through downscale, while the second restores an
 * object with its own modeldiameter, stroke width, circle and approached flag. makeObjectInfo
 * reads these three values.
 */
package com.example.planetenweg

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng

//variables every dwarf planet can have
class DwarfPlanet : CelestialObject {
    val diameter: Double
    val orbitperiod: Double
    var modeldiameter: Double
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng?,
                visibility: Boolean, marker: Boolean, circle: Boolean,
                distance: Double, diameter: Double, orbitperiod: Double) : super(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates,
        visibility, marker, circle, distance) {
        this.diameter = diameter
        this.orbitperiod = orbitperiod
        // modeldiameter has no initializer, so it must be set here; the second constructor
        // delegates to this one and then overwrites it.
        modeldiameter = downscale(diameter)
    }
    /**
     * Delegates to the primary constructor, then keeps the given strokeWidth, modeldiameter,
     * objectCircle and approached.
     */
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng?, strokeWidth: Float,
                visibility: Boolean, marker: Boolean, circle: Boolean,
                distance: Double, diameter: Double, orbitperiod: Double,
                modeldiameter: Double, objectCircle: Circle, approached: Boolean) : this(name, nameNominativ, nameDativ, imageRes, longInfo, coordinates,
        visibility, marker, circle, distance, diameter, orbitperiod) {
        this.strokeWidth = strokeWidth
        this.modeldiameter = modeldiameter
        this.objectCircle = objectCircle
        this.approached = approached
    }
}
