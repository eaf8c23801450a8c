/*
 * Draws one trail's central star and objects on a GoogleMap and tracks how close the user is to
 * each of them. plotOnMap stores a marker, and for trail objects an orbit circle, on each visible
 * object; removeMarkers takes them off again, and the plotted flag makes a repeated call of either
 * do nothing. checkDistances must run after plotOnMap, since it moves and recolours those stored
 * shapes, and it records approach states and reached positions by list index for plotOnMap to read
 * back. Reaching an object posts a notification that opens PlanetActivity; leaving it cancels that
 * notification.
 */
package com.example.planetenweg

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.lang.reflect.Field

class Trail(
    var fileName: String,
    var centralStar: Star,
    var planets: List<CelestialObject>?,
    var dwarfPlanets: List<CelestialObject>?,
    var regions: List<CelestialObject>?,
    var stars: List<CelestialObject>?,
    var others: List<CelestialObject>?,
    var trailObjects: List<CelestialObject>?
) {
    var hasFixedStations = false
    // whether the markers and orbits of plotOnMap are on the map now
    private var plotted = false

    // Looks up a drawable resource id by its field name; -1 if there is none
    private fun <T : Class<R.drawable>> T.getId(resourceName: String): Int {
        return try {
            val idField: Field = this.getDeclaredField(resourceName)
            // The drawable ids are static fields, so the object passed to getInt is ignored; an
            // unknown name ends in the catch and yields -1.
            idField.getInt(idField)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Only objects with visibility set get shapes, and removeMarkers and checkObjectDistance skip
     * the others, so their objectMarker and objectCircle are never read.
     */
    fun plotOnMap(map: GoogleMap, context: Context) {
        if (plotted) return
        plotted = true
        if (centralStar.coordinates != null) {
            if (centralStar.visibility) {
                centralStar.objectMarker = map.addMarker(
                    MarkerOptions()
                        .position(centralStar.coordinates!!)
                        .title(centralStar.name)
                        .icon(
                            BitmapDescriptorFactory.fromResource(
                                R.drawable.sun_icon
                            )
                        )
                        .anchor(0.5f, 0.5f)
                        .zIndex(1.1f)
                )
                centralStar.objectMarker.tag = centralStar
            }
        }
        // Index i must match the one checkDistances used for objectLatitudes and objectLongitudes,
        // so trailObjects must keep its order between the two calls.
        for ((i, co) in trailObjects!!.withIndex()) {
            if (co.visibility) {
                val distString = lengthValueOf(niceLengthValueOf(co.modeldistance))
                val snippet = context.getString(R.string.distanceToSun) + ": " + distString
                val markerName = co.imageRes + "marker"
                val isVisible = co.wasApproached || co.marker
                var objectPosition: LatLng? = null
                // an approached object without a fixed marker is shown where it was reached
                if (co.wasApproached) {
                    objectPosition = if (co.marker)
                        co.coordinates
                    else
                        LatLng(objectLatitudes[i], objectLongitudes[i])
                } else {
                    objectPosition = co.coordinates
                }
                // Nearer objects draw on top: a modeldistance of 10 gives zIndex 0.101 and 100
                // gives 0.0101, each marker sitting just above its own circle at 1.0 /
                // modeldistance.
                co.objectMarker = map.addMarker(
                    MarkerOptions()
                        .position(objectPosition!!)
                        .title(co.name)
                        .snippet(snippet)
                        .visible(isVisible)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(
                                    context.resources,
                                    R.drawable::class.java.getId(markerName)
                                )
                            )
                        )
                        .anchor(0.0f, 1.0f)
                        .zIndex((1.01f / co.modeldistance).toFloat())
                )
                co.objectMarker.tag = co
                // The orbit is centred on the central star with modeldistance as its radius in
                // metres; it is always added but shown only when circle is set.
                co.objectCircle = map.addCircle(
                    CircleOptions().center(centralStar.coordinates)
                        .radius(co.modeldistance)
                        .strokeWidth(co.strokeWidth)
                        .strokeColor(context.resources.getColor(R.color.orbitColor))
                        .visible(co.circle)
                        .clickable(true)
                        .zIndex((1.0f / co.modeldistance).toFloat())
                )
                co.objectCircle.tag = co
                // Keeps the approached colour across a replot, because checkObjectDistance
                // recolours only when the state changes.
                if (co.approached) {
                    co.objectCircle.strokeColor =
                        context.resources.getColor(R.color.approachedOrbitColor)
                }
            }
        }
    }

    fun removeMarkers() {
        if (!plotted) return
        plotted = false
        if (centralStar.visibility)
            centralStar.objectMarker.remove()
        for (co in trailObjects!!) {
            if (co.visibility) {
                co.objectCircle.remove()
                co.objectMarker.remove()
            }
        }
    }

    /**
     * Returns wasApproachedChanged if the approach state of the central star or any object changed,
     * otherwise wasApproachedNotChanged.
     */
    fun checkDistances(context: Context, location: LatLng): Int {
        var changes = wasApproachedNotChanged
        val sunState = centralStar.wasApproached
        checkObjectDistance(context, location, centralStar)
        sunApproached = centralStar.wasApproached
        if (sunApproached != sunState)
            changes = wasApproachedChanged
        if (trailObjects != null) {
            for ((i, co) in trailObjects!!.withIndex()) {
                val wasState = co.wasApproached
                checkObjectDistance(context, location, co)
                // For reached objects the stored position is the marker's, which
                // checkObjectDistance moved to the user's location on approach.
                wasApproachedStates[i] = co.wasApproached
                if (wasState != co.wasApproached)
                    changes = wasApproachedChanged
                if (co.wasApproached) {
                    objectLatitudes[i] = co.objectMarker.position.latitude
                    objectLongitudes[i] = co.objectMarker.position.longitude
                }
            }
        }
        return changes
    }

    /**
     * Approach uses hysteresis: under 8 m marks the object approached, over 15 m releases it, and
     * in between nothing changes, so a position jittering near one threshold cannot flip the state
     * on each update.
     */
    private fun checkObjectDistance(context: Context, location: LatLng, co: CelestialObject) {
        val notificationID = co.notificationId
        // An object with neither marker nor circle keeps 1000 and is never approached.
        var distance = 1000.00
        if (centralStar.coordinates == null)
            return
        if (!co.visibility)
            return
        // results[0] holds the distance to the central star; the marker distance has its own array.
        val results = FloatArray(3)
        Location.distanceBetween(
            location.latitude, location.longitude,
            centralStar.coordinates!!.latitude, centralStar.coordinates!!.longitude,
            results
        )
        distance = if (co.marker) {
            val markerResults = FloatArray(3)
            Location.distanceBetween(
                location.latitude, location.longitude,
                co.coordinates!!.latitude, co.coordinates!!.longitude,
                markerResults
            )
            markerResults[0].toDouble()
        } else {
            1000.00
        }
        // for orbits, the distance to the circle line counts
        if (co.circle) {
            // Example: modeldistance 100 with the user 95 m from the star gives 5, in range; at
            // 117 m it gives 17, released. With circle set this replaces the marker distance.
            val diff: Double = co.modeldistance - results[0].toDouble()
            distance = Math.abs(diff)
        }
        if (distance < 8.0
            && !co.approached
        ) {
            co.approached = true
            co.wasApproached = true
            prepareActivityLaunch(context, notificationID, co.makeObjectInfo(co))
            // A distance of zero skips the map updates; otherwise the marker moves to the user's
            // location at zIndex 1.7, above the central star's 1.1.
            if (co.distance != 0.0) {
                co.objectCircle.strokeColor =
                    context.resources.getColor(R.color.approachedOrbitColor)
                val oMarker = co.objectMarker
                oMarker.zIndex = 1.7f
                oMarker.isVisible = true
                oMarker.position = location
            } else
                return
        } else if (distance > 15.0
            && co.approached
        ) {
            // Only approached is cleared, so wasApproached and the moved marker position stay.
            co.approached = false
            val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.cancel(notificationID)
            if (co.distance != 0.0) {
                val oMarker = co.objectMarker
                oMarker.zIndex = (1.01f / co.modeldistance).toFloat()
                co.objectCircle.strokeColor = context.resources.getColor(R.color.orbitColor)
            } else {
                co.objectMarker.zIndex = 1.1f
                return
            }
        }
    }

    private fun prepareActivityLaunch(context: Context, notificationId: Int, objectInfo: ObjectInfo) {
        val activityIntent = Intent(context, PlanetActivity::class.java)
        activityIntent.putExtra("ObjectInfo", objectInfo)
        // All pending intents use request code 0, and intent matching compares the type but not
        // extras, so a type per object keeps each notification's intent apart; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching one.
        activityIntent.type = objectInfo.name
        activityIntent.flags = 0
        val activityPendingIntent = PendingIntent.getActivity(
            context,
            0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, "planets")
                .setSmallIcon(R.drawable.ic_stat_man_saturn)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(
                    context.getString(R.string.approaching)
                            + objectInfo.nameDativ
                )
                .setContentText(context.getString(R.string.notificaton_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(activityPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.notificaton_text))
                )
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, builder.build())
    }
}
