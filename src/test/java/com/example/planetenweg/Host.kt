package com.example.planetenweg

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.view.WindowInsets
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The phone's part around the app under Robolectric: the launcher, the system starting the foreground
 * service, the window system's insets, the permission dialog and the GPS.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What a new process starts with: the app's top-level state as the code declares it. */
    fun freshProcess() {
        trailScale = 1E09; solarLatitude = 53.11933979; solarLongitude = 8.807246439
        appVersion = basicVersion; focus = focusOnSun; currentTrailId = olbersTrailId; currentTrail = "Olbers"
        sunApproached = false; geolocationRefused = false; actualNumberOfObjects = 0
        wasApproachedStates = BooleanArray(maxNumberOfObjects)
        objectLatitudes = DoubleArray(maxNumberOfObjects); objectLongitudes = DoubleArray(maxNumberOfObjects)
    }

    /** Starts MapsActivity as the launcher does, or with the given intent, on a phone with location on. */
    fun launch(intent: Intent? = null, locationOn: Boolean = true): ActivityController<MapsActivity> {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn)
        val controller = Robolectric.buildActivity(MapsActivity::class.java, intent).create()
        startService()
        controller.start().postCreate(null).resume().visible()
        insets(controller.get())
        return controller
    }

    var serviceIntent: Intent? = null

    /** Runs the service that the app asked Android to start, as Android does: onCreate, then onStartCommand. */
    fun startService() {
        val intent = shadowOf(app).nextStartedService ?: return
        serviceIntent = intent
        val service = Robolectric.buildService(ForegroundService::class.java, intent).get()
        service.onCreate()
        service.onStartCommand(intent, 0, 1)
    }

    fun insets(activity: Activity) {
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            .dispatchApplyWindowInsets(WindowInsets.Builder().build())
        idle()
    }

    /** Answers the app's last permission request as a user tapping "allow" or "deny" would. */
    fun answerLocation(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /** One GPS fix, three seconds after the last one, as the app asks for. */
    fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.accuracy = 3f
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(locationManager).simulateLocation(location)
        idle()
    }

    fun map(activity: MapsActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        return map!!
    }

    /** The activities the app started, the newest first. */
    fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
}
