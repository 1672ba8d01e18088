/*
 * Turns a tapped map coordinate into a Place and sends it into either the origin flow or the
 * destination flow. The isSelectingStartLocation flag picks the branch. In start mode the tap
 * replaces the origin, leaves GPS-origin mode and re-routes through fetchRoutes if a destination
 * already exists. Otherwise the place goes to onSearchResult, as a picked search hit would. The
 * function suspends on the reverse-geocoding call, so it must run in a coroutine, and all state
 * writes happen after that call returns.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dratara.nav.GpsApp
import com.dratara.nav.R
import com.dratara.nav.data.local.RecentSearchEntity
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.annotations.Polyline
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

// Reverse-geocodes a tapped point and uses it either as the start point or as the destination.
internal suspend fun resolveMapClick(
    app: GpsApp, point: LatLng, context: Context,
    isSelectingStartLocation: MutableState<Boolean>,
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    startQuery: MutableState<String>,
    selectedPlace: MutableState<Place?>,
    scope: CoroutineScope,
    routes: MutableState<List<Route>>,
    transitItineraries: MutableState<List<TransitItinerary>>,
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    currentProfile: MutableState<VehicleProfile>,
    isRouting: MutableState<Boolean>,
    routeError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    waypoints: MutableState<List<Place>>,
    arriveByTime: MutableState<Long?>,
    selectedRouteIndex: MutableIntState,
    trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    isNavigating: MutableState<Boolean>,
    currentNavStepIndex: MutableIntState,
    searchResults: MutableState<List<Place>>,
    destQuery: MutableState<String>,
    recentSearches: MutableState<List<RecentSearchEntity>>,
    showNoGpsDialog: MutableState<Boolean>,
    currentLocation: MutableState<Location?>
) {
    // The flag is cleared only in this branch, so after one start-point tap the following tap is
    // treated as a destination again.
    if (isSelectingStartLocation.value) {
        val result = app.nominatimClient.reverse(point.latitude, point.longitude)
        // If reverse geocoding fails or yields null, a localized placeholder becomes the address,
        // so a usable Place is still built from the raw coordinates.
        val addr = result.getOrNull() ?: context.getString(R.string.start_point)
        // The id embeds the raw coordinates, e.g. a tap at 48.1, 11.5 gives "start_48.1_11.5". The
        // name is the text before the first comma, so "Main St 5, Springfield" shows as "Main St
        // 5"; a placeholder with no comma is used whole.
        val place = Place(
            "start_${point.latitude}_${point.longitude}",
            addr.split(",").first().trim(),
            addr,
            point.latitude,
            point.longitude
        )
        // Clearing the GPS flag makes the tapped point, not the live location, the route origin.
        isOriginGps.value = false
        startPlace.value = place
        startQuery.value = place.name
        isSelectingStartLocation.value = false
        val dest = selectedPlace.value
        // With no destination yet, only the origin is stored and routing waits until one is
        // chosen.
        if (dest != null) {
            fetchRoutes(
                scope, routes, transitItineraries, routePolylines, mapRef,
                transitPolylines, currentProfile, isRouting, routeError, app,
                context, snackbarHostState, waypoints, arriveByTime, selectedRouteIndex,
                trafficFlowData, isNavigating, currentNavStepIndex,
                place.lat, place.lng, dest
            )
        }
    } else {
        // The fallback and naming match the start branch, but the "tap_" id prefix keeps tapped
        // destinations distinct from tapped origins at the same coordinates.
        val result = app.nominatimClient.reverse(point.latitude, point.longitude)
        val addr = result.getOrNull() ?: context.getString(R.string.tap_on_map)
        val place = Place(
            "tap_${point.latitude}_${point.longitude}",
            addr.split(",").first().trim(),
            addr,
            point.latitude,
            point.longitude
        )
        onSearchResult(
            scope, searchResults,
            routes, transitItineraries, selectedRouteIndex, isNavigating,
            isOriginGps, startPlace, startQuery, selectedPlace, destQuery,
            app, recentSearches, showNoGpsDialog, currentLocation,
            mapRef, routePolylines, transitPolylines, currentProfile,
            isRouting, routeError, context, snackbarHostState, waypoints,
            arriveByTime, trafficFlowData, currentNavStepIndex, place
        )
    }
}
