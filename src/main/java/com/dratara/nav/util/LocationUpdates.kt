package com.dratara.nav.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * GPS fixes from the platform LocationManager for as long as the flow is collected, starting with
 * the last known fix; the caller must hold ACCESS_FINE_LOCATION.
 */
@SuppressLint("MissingPermission")
fun locationUpdates(context: Context): Flow<Location> = callbackFlow {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = LocationListener { trySend(it) }
    // The last known fix may be old; without one, nothing is sent until the first live update.
    manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { trySend(it) }
    // At most one fix per 1000 ms, no distance filter, delivered on the main thread.
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
    // Runs when the collector cancels, so the platform stops sending fixes.
    awaitClose { manager.removeUpdates(listener) }
}
