package com.example.planetenweg

import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest

/**
 * Top-level lateinit values; reading any of them before it is assigned throws
 * UninitializedPropertyAccessException.
 */
internal lateinit var fusedLocationClient: FusedLocationProviderClient
internal lateinit var locationCallback: LocationCallback
lateinit var locationRequest: LocationRequest
lateinit var foregroundBuilder: NotificationCompat.Builder
