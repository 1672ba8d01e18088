/*
 * Loads saved bookmarks and recent searches, asks for fine location permission if needed, then
 * sets up the map once it is ready: it stores the map in mapRef, applies a day or night style with
 * optional 3D buildings, and registers tap handlers for transit stop markers and for the map
 * itself. Map taps hand all the shared screen state to resolveMapClick. The function then suspends
 * while collecting server warnings into warnings, so it returns only if that flow ends or the
 * coroutine is cancelled.
 */
package com.dratara.nav.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.dratara.nav.GpsApp
import com.dratara.nav.data.local.BookmarkEntity
import com.dratara.nav.data.local.RecentSearchEntity
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.TransitStop
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.model.Warning
import com.dratara.nav.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.PropertyFactory

internal suspend fun loadMapScreenState(
    app: GpsApp,
    context: Context,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    mapView: MapView,
    bookmarks: MutableState<List<BookmarkEntity>>,
    recentSearches: MutableState<List<RecentSearchEntity>>,
    mapRef: MutableState<MapLibreMap?>,
    isNightMode: MutableState<Boolean>,
    currentStyle: MutableState<String>,
    cachedTransitStops: MutableState<List<TransitStop>>,
    showTransitStopDepartures: MutableState<Triple<String, String, TransitStop>?>,
    scope: CoroutineScope,
    isSelectingStartLocation: MutableState<Boolean>,
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    startQuery: MutableState<String>,
    selectedPlace: MutableState<Place?>,
    routes: MutableState<List<Route>>,
    transitItineraries: MutableState<List<TransitItinerary>>,
    routePolylines: MutableState<List<Polyline>>,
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
    showNoGpsDialog: MutableState<Boolean>,
    currentLocation: MutableState<Location?>,
    warnings: MutableState<List<Warning>>
) {
    // Both lists are filled before the map is set up, so map-click handling that uses
    // recentSearches starts with the stored data.
    bookmarks.value = app.database.bookmarkDao().getAll()
    recentSearches.value = app.database.recentSearchDao().getRecent()

    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // The launcher only starts the system request and does not wait for its result, so map
        // setup continues whether or not permission is granted.
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // The callback runs once the map is ready; mapRef is set first so resolveMapClick and other
    // code that reads mapRef can reach the map.
    mapView.getMapAsync { map ->
        mapRef.value = map
        map.setStyle(
            Style.Builder()
                .fromUri(
                    if (isNightMode.value) "https://tiles.openfreemap.org/styles/dark"
                    else "https://tiles.openfreemap.org/styles/liberty"
                )
        ) { style ->
            val show3DBuildings = SettingsStore(context).load().show3DBuildings
            // Settings are read each time a style finishes loading, so a style reload picks up the
            // current 3D buildings choice.
            if (show3DBuildings) {
                // The extrusion reads the building source's "building" layer, using each feature's
                // height for the top and min_height for the base; below zoom 14 it is hidden.
                val buildingsLayer = FillExtrusionLayer("3d-buildings", "building").apply {
                    sourceLayer = "building"
                    minZoom = 14f
                    setProperties(
                        PropertyFactory.fillExtrusionColor("#e0e0e0"),
                        PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                        PropertyFactory.fillExtrusionBase(Expression.get("min_height")),
                        PropertyFactory.fillExtrusionOpacity(0.7f)
                    )
                }
                // Any exception from addLayer, for example a layer with the id "3d-buildings"
                // already existing, is ignored so the rest of the style still shows.
                try { style.addLayer(buildingsLayer) } catch (_: Exception) {}
            }
        }
        currentStyle.value = "liberty"
        map.uiSettings.isAttributionEnabled = true
        map.uiSettings.isLogoEnabled = false

        // Show departures when transit stop markers are tapped
        map.setOnMarkerClickListener { marker ->
            val title = marker.title ?: return@setOnMarkerClickListener false
            // A marker counts as a transit marker only if its title starts with one of six fixed
            // prefixes; other markers return false and keep the default click behaviour.
            val isTransitMarker = title.startsWith("\uD83D\uDE8C") || title.startsWith("\uD83D\uDE88")
                || title.startsWith("\uD83D\uDE86") || title.startsWith("\uD83D\uDE87")
                || title.startsWith("\u26F5") || title.startsWith("\uD83D\uDE95")
            if (isTransitMarker) {
                // Matches the tapped marker to the first cached stop whose haversine result
                // against the marker position is below 30.0.
                val stop = cachedTransitStops.value.firstOrNull { s ->
                    haversine(s.lat, s.lng, marker.position.latitude, marker.position.longitude) < 30.0
                }
                if (stop != null && stop.id.startsWith("gtfs_")) {
                    // Only ids starting with "gtfs_" are used; for example "gtfs_feedA_stop_12"
                    // splits into [feedA, stop, 12], giving feed feedA and stop id "stop_12".
                    val parts = stop.id.removePrefix("gtfs_").split("_")
                    if (parts.size >= 2) {
                        val feedId = parts[0]
                        val gtfsStopId = parts.drop(1).joinToString("_")
                        showTransitStopDepartures.value = Triple(feedId, gtfsStopId, stop)
                    }
                }
                // Transit markers consume the click even when no stop matched, so nothing else
                // reacts to the tap.
                true
            } else false
        }

        // The starting view is animated over 500 ms at zoom 5.
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(37.9838, 23.7275), 5.0),
            500
        )
        map.addOnMapClickListener { latLng ->
            scope.launch {
                // Each tap is resolved in its own coroutine on scope, so the listener returns at
                // once while the lookup and routing work runs.
                resolveMapClick(
                    app, latLng, context, isSelectingStartLocation, isOriginGps, startPlace,
                    startQuery, selectedPlace, scope, routes, transitItineraries,
                    routePolylines, mapRef, transitPolylines, currentProfile,
                    isRouting, routeError, snackbarHostState, waypoints, arriveByTime,
                    selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex,
                    searchResults, destQuery, recentSearches, showNoGpsDialog, currentLocation
                )
            }
            // Returning true marks the map click as handled.
            true
        }
    }

    // Each emission replaces the whole warnings list; this call must stay last because it does not
    // return while the flow keeps emitting.
    app.serverClient.warnings.collect { w -> warnings.value = w }
}
