// Stand-in for Google Play services' location settings check (see FusedLocationProviderClient.kt):
// the settings satisfy a request while the GPS and the network provider are on; else the failure's
// resolution opens the system location settings.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return Tasks.forResult(LocationSettingsResponse())
        val settings = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings", settings)))
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse internal constructor()
