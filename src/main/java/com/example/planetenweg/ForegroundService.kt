/*
 * Runs a foreground service that keeps getting high-accuracy location fixes while the app is in
 * the background, and shows an ongoing notification with buttons that lead back into MapsActivity.
 * onCreate builds the location client, callback and request and keeps them in top-level variables,
 * so companion functions can start or stop updates; updates begin only when
 * startForegroundLocationRequest is called. onStartCommand sets context and foregroundBuilder, so
 * it must run before updateNotification or startForegroundLocationRequest. Each fix goes to
 * trail.checkDistances, and when that returns wasApproachedChanged the run's progress is saved to
 * SharedPreferences.
 */
package com.example.planetenweg

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng

//variables to enable service to track location in foreground
private lateinit var fusedLocationClient: FusedLocationProviderClient
/**
 * These are top-level so the companion object can reach them; they are assigned in onCreate and
 * onStartCommand, so using them before the service has started throws.
 */
private lateinit var locationCallback: LocationCallback
lateinit var locationRequest: LocationRequest
lateinit var foregroundBuilder: NotificationCompat.Builder

//class for Foreground Service to enable foreground-location tracking even while app is in background (also when switching to other activities)
class ForegroundService: Service() {

    /**
     * The same channel id is used by createFGNotificationChannel and by the builder; on Android 8
     * and later a notification posted to a channel that was never created is not shown.
     */
    private val channelID = "ForegroundService Planet Trail"

    companion object {
        /**
         * Set in onStartCommand to the service itself and used for permission checks,
         * notifications and pending intents.
         */
        lateinit var context: Context

        //functions to start/stop the service if necessary
        fun startService(context: Context, message: String) {
            val startIntent = Intent(context, ForegroundService::class.java)
            // onStartCommand reads this extra as the first notification text.
            startIntent.putExtra("inputExtra", message)
            // startForegroundService requires the started service to call startForeground soon
            // after, which onStartCommand does.
            ContextCompat.startForegroundService(context, startIntent)
        }
        fun stopService(context: Context) {
            val stopIntent = Intent(context, ForegroundService::class.java)
            context.stopService(stopIntent)
        }

        //function to update the notification text
        fun updateNotification(newText: String) {
            foregroundBuilder.setContentText(newText)
            val notification = foregroundBuilder.build()
            with(NotificationManagerCompat.from(context)) {
                // Id 1 is the id passed to startForeground, so this replaces the running service
                // notification instead of adding a second one.
                notify(1, notification)
            }
        }

        fun removeForegroundLocationUpdates() {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }

        fun startForegroundLocationRequest() {
            // Updates are requested if either fine or coarse location is granted; with neither it
            // returns silently and no fixes arrive.
            if (ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // With a null Looper the callback runs on the calling thread's Looper, so this must be
            // called from a thread that has one, such as the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported; the service is only started.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        //receive service-creation to intantiate variables for location tracking and register LocationCallback to track location in foreground
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Stores the newest fix in the shared lastLocation so other code can read it.
                lastLocation = locationResult.lastLocation
                //call trail.checkDistances to check for distances between user and objects; if an object would be approached:
                if (trail.checkDistances(context, LatLng(lastLocation.latitude, lastLocation.longitude)) == wasApproachedChanged) {
                    //store wasApproached map states in shared preference for the case the service ever stops
                    setObjectPreferences()
                }
            }
            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                super.onLocationAvailability(locationAvailability)
            }
        }
        // This only builds the request; it starts no updates.
        createLocationRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback so it no longer fires after the service is destroyed.
        removeLocationUpdates()
    }

    /**
     * Does the same as the companion removeForegroundLocationUpdates, on the same shared client
     * and callback.
     */
    fun removeLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set first because the pending intents, the builder and later updateNotification calls
        // all use context.
        context = this
        val input = intent?.getStringExtra("inputExtra")
        //notification channel creation
        createFGNotificationChannel()
        //Pending Intent to return to the map (button)
        val pendingintent = PendingIntent.getActivity(
            context, 0, Intent(context, MapsActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            ).addCategory("returnFromForeground").putExtra("intentCheck", "simpleReturn"), PendingIntent.FLAG_UPDATE_CURRENT)
        //Pending Intent to terminate application (button)
        val killProcess = Intent(this, MapsActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ).addCategory("returnFromForeground").putExtra("intentCheck", "killProcess")
        //Pending Intent to open the green man info (button)
        val showGreenMan = Intent(this, MapsActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ).addCategory("returnFromForeground").putExtra("intentCheck", "showGreenMan")
        //two action variables for the notification buttons
        val killPIntent = PendingIntent.getActivity(context, 1, killProcess, PendingIntent.FLAG_UPDATE_CURRENT)
        val killAction = NotificationCompat.Action.Builder(0, getString(R.string.ServiceButtonTerminate), killPIntent).build()
        // Request codes 0, 1 and 2 keep the three PendingIntents apart; with equal codes and
        // FLAG_UPDATE_CURRENT, intents that differ only in extras would share one PendingIntent
        // and the last extras would win.
        val showGreenManPIntent = PendingIntent.getActivity(context, 2, showGreenMan, PendingIntent.FLAG_UPDATE_CURRENT)
        val showGreenManAction = NotificationCompat.Action.Builder(0, getString(R.string.ServiceButtonGreenMan), showGreenManPIntent).build()
        //builder-variable with above variable implementations
        foregroundBuilder = NotificationCompat.Builder(context, channelID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(input)
            .setSmallIcon(R.drawable.ic_stat_man)
            .setContentIntent(pendingintent)
            .addAction(showGreenManAction)
            .addAction(killAction)
            .setOngoing(true)
            .setAutoCancel(true)
        //start the service in foreground with the notification
        startForeground(1, foregroundBuilder.build())
        // With START_NOT_STICKY, a service killed by the system is not recreated until it is
        // started again, so progress then survives only through what setObjectPreferences saved.
        return START_NOT_STICKY
    }

    private fun createFGNotificationChannel() {
        // Notification channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            // The !! throws if no NotificationManager is returned.
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createLocationRequest() {
        locationRequest = LocationRequest()
        // Fixes are asked for every 3 seconds but taken as often as every 2 seconds when other
        // requests produce them faster.
        locationRequest.interval = 3000
        locationRequest.fastestInterval = 2000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    //store all necessary information of the run in shared preferences
    fun setObjectPreferences() {
        // i indexes objectLatitudes and objectLongitudes in step with trail.trailObjects, so those
        // lists must follow the same order and cover every approached index.
        var i = 0
        val myPrefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
        val myEdit = myPrefs.edit()
        myEdit?.let { editor ->
            editor.putInt("actualNumberOfObjects", actualNumberOfObjects).apply()
            // The !! throws if trailObjects is null.
            for (x in trail.trailObjects!!) {
                //every objects wasApproached variable
                editor.putBoolean("wasApproached$i", x.wasApproached).apply()
                // Coordinates are saved only for approached objects; for example, if objects 0 and
                // 2 were approached, latitude0 and latitude2 are written but latitude1 is not.
                if (x.wasApproached) {
                    //every already approached run objects coordinates
                    editor.putDouble("latitude$i", objectLatitudes[i]).apply()
                    editor.putDouble("longitude$i", objectLongitudes[i]).apply()
                }
                i++
            }
            editor.putBoolean("sunApproached", trail.centralStar.wasApproached).apply()

            // The Olbers trail also keeps its sun position under its own keys, in addition to the
            // general solarLatitude and solarLongitude written below.
            if (currentTrail == "Olbers") {
                editor.putDouble("solarLatitudeOlbers", trail.centralStar.coordinates!!.latitude).apply()
                editor.putDouble("solarLongitudeOlbers", trail.centralStar.coordinates!!.longitude).apply()
            }
            editor.putDouble("solarLatitude", trail.centralStar.coordinates!!.latitude).apply()
            editor.putDouble("solarLongitude", trail.centralStar.coordinates!!.longitude).apply()
        }
    }

    /**
     * SharedPreferences has no double type, so the 64 raw bits are stored as a Long and must be
     * read back with Double.fromBits or longBitsToDouble; for example, 1.0 is stored as
     * 4607182418800017408.
     */
    fun SharedPreferences.Editor.putDouble(key: String, double: Double): SharedPreferences.Editor =
        putLong(key, java.lang.Double.doubleToRawLongBits(double))
}
