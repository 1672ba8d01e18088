/*
 * Adapts MapLibre's map-click callback to a function that takes the screen's shared state as
 * explicit parameters. The constructor keeps the same MutableState and MutableIntState holders the
 * UI reads, so anything the handler writes into them is seen by Compose. Each tap is forwarded
 * with its LatLng, and the handler's Boolean goes back to MapLibre unchanged.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dratara.nav.GpsApp
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.data.local.RecentSearchEntity

import kotlinx.coroutines.CoroutineScope

import org.maplibre.android.annotations.Polyline
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * The properties hold references to the caller's state objects, not snapshots of their values, so
 * each click sees the current values at the time it happens.
 */
class MapClickListener(
    val scope: CoroutineScope,
    val app: GpsApp,
    val context: Context,
    val isSelectingStartLocation: MutableState<Boolean>,
    val isOriginGps: MutableState<Boolean>,
    val startPlace: MutableState<Place?>,
    val startQuery: MutableState<String>,
    val selectedPlace: MutableState<Place?>,
    val routes: MutableState<List<Route>>,
    val transitItineraries: MutableState<List<TransitItinerary>>,
    val routePolylines: MutableState<List<Polyline>>,
    val mapRef: MutableState<MapLibreMap?>,
    val transitPolylines: MutableState<List<Polyline>>,
    val currentProfile: MutableState<VehicleProfile>,
    val isRouting: MutableState<Boolean>,
    val routeError: MutableState<String?>,
    val snackbarHostState: SnackbarHostState,
    val waypoints: MutableState<List<Place>>,
    val arriveByTime: MutableState<Long?>,
    val selectedRouteIndex: MutableIntState,
    val trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    val isNavigating: MutableState<Boolean>,
    val currentNavStepIndex: MutableIntState,
    val searchResults: MutableState<List<Place>>,
    val destQuery: MutableState<String>,
    val recentSearches: MutableState<List<RecentSearchEntity>>,
    val showNoGpsDialog: MutableState<Boolean>,
    val currentLocation: MutableState<Location?>
) : MapLibreMap.OnMapClickListener {
    /**
     * Under MapLibre's OnMapClickListener contract, returning true consumes the click so later
     * click listeners don't receive it; that decision rests entirely with handleMapClick.
     */
    override fun onMapClick(point: LatLng): Boolean {
        // The arguments are positional, so their order must match handleMapClick's parameter list
        // exactly. Five of them are MutableState<Boolean> (isSelectingStartLocation, isOriginGps,
        // isRouting, isNavigating, showNoGpsDialog), so swapping any two would still compile.
        return handleMapClick(
            scope,
            app,
            context,
            isSelectingStartLocation,
            isOriginGps,
            startPlace,
            startQuery,
            selectedPlace,
            routes,
            transitItineraries,
            routePolylines,
            mapRef,
            transitPolylines,
            currentProfile,
            isRouting,
            routeError,
            snackbarHostState,
            waypoints,
            arriveByTime,
            selectedRouteIndex,
            trafficFlowData,
            isNavigating,
            currentNavStepIndex,
            searchResults,
            destQuery,
            recentSearches,
            showNoGpsDialog,
            currentLocation,
            point
        )
    }
}
