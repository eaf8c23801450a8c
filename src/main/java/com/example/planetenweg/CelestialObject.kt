/*
 * Holds the state that every trail object shares: name forms, an image resource name, long text,
 * map coordinates, display flags, a real distance and its scaled model distance, and the Marker
 * and Circle that draw it on the map. The secondary constructor rebuilds an object while keeping a
 * given stroke width, model distance, circle and approached flag. makeObjectInfo turns any
 * subclass into one ObjectInfo shape and fills the fields a subclass lacks with -1.0.
 */
package com.example.planetenweg

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

//variables every object can have
open class CelestialObject(var name: String, var nameNominativ: String, var nameDativ: String, var imageRes: String,
                           var longInfo: String, var coordinates: LatLng?,
                           var visibility: Boolean, var marker: Boolean, var circle: Boolean,
                           val distance: Double) {
    /**
     * Delegates to the primary constructor first, so the property initializers (including
     * modeldistance = downscale(distance)) run before this body overwrites them with the passed
     * values.
     */
    constructor(name: String, nameNominativ: String, nameDativ: String, imageRes: String, longInfo: String, coordinates: LatLng?,
                strokeWidth: Float, visibility: Boolean, marker: Boolean, circle: Boolean, distance: Double,
                modeldistance: Double, objectCircle: Circle, approached: Boolean) : this (name, nameNominativ, nameDativ,
                imageRes, longInfo, coordinates, visibility, marker, circle, distance) {
        this.strokeWidth = strokeWidth
        this.modeldistance = modeldistance
        this.objectCircle = objectCircle
        this.approached = approached
    }
    open var strokeWidth = 3F
    /**
     * Set from downscale(distance) once, during construction; it does not follow later changes,
     * and the secondary constructor replaces it with its own value.
     */
    var modeldistance = downscale(distance)
    var notificationId = 100
    var approached = false
    var wasApproached = false
    lateinit var objectMarker: Marker
    /**
     * Both are lateinit, so reading objectMarker or objectCircle before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var objectCircle: Circle
    //function to convert class specific information of an object into a class independent object info
    fun makeObjectInfo(x: CelestialObject): ObjectInfo {
        // The first matching branch wins; the else branch covers any other type, such as a plain
        // CelestialObject, and records type "object" with -1.0 for diameter, orbit period, extent
        // and their model values; it reads from x, not from this.
        return when (x) {
            is Star -> ObjectInfo("star", x.name, x.nameNominativ, x.nameDativ, x.imageRes, x.longInfo, x.marker, x.distance,
                x.diameter, -1.0, -1.0, x.modeldistance, x.modeldiameter, -1.0)
            is Planet -> ObjectInfo("planet", x.name, x.nameNominativ, x.nameDativ, x.imageRes, x.longInfo, x.marker, x.distance,
                x.diameter, x.orbitperiod, -1.0, x.modeldistance, x.modeldiameter, -1.0)
            is DwarfPlanet -> ObjectInfo("dwarfplanet", x.name, x.nameNominativ, x.nameDativ, x.imageRes, x.longInfo, x.marker, x.distance,
                x.diameter, x.orbitperiod, -1.0, x.modeldistance, x.modeldiameter, -1.0)
            is Region -> ObjectInfo("region", x.name, x.nameNominativ, x.nameDativ, x.imageRes, x.longInfo, x.marker, x.distance,
                -1.0, x.orbitperiod, x.extent, x.modeldistance, -1.0, x.modelextent)
            else -> ObjectInfo("object", x.name, x.nameNominativ, x.nameDativ, x.imageRes, x.longInfo, x.marker, x.distance,
                -1.0, -1.0, -1.0, x.modeldistance, -1.0, -1.0)
            }
    }
}
