/*
 * Turns chosen places into route requests and applies the answers to the map screen's shared
 * state. The callers onSearchResult, placeClickHandler and ItemClick work out an origin and call
 * fetchRoutes. fetchRoutes picks a backend from the vehicle profile and the saved settings, sets
 * isRouting for the length of the request, and then either lists and draws the routes or clears
 * them on failure. All state arrives as MutableState holders owned by the screen. handleMapClick
 * only starts the asynchronous handling of a map tap.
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
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.util.SettingsStore
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Great-circle distance in metres. */
internal fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    // Uses an earth radius of 6,371,000 m: two points 0.001° of latitude apart give dLat ≈
    // 1.745e-5 rad and about 111 m; the atan2 form stays defined even where a reaches 1.
    return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a))
}

/** Valhalla costing for a vehicle profile; transit re-routes on foot. */
internal fun toValhallaProfile(profile: VehicleProfile): String = when (profile) {
    // CAR and EV share one value, and so do PEDESTRIAN and TRANSIT; the when must stay exhaustive
    // over VehicleProfile.
    VehicleProfile.CAR, VehicleProfile.EV -> "auto"
    VehicleProfile.TRUCK -> "truck"
    VehicleProfile.MOTORCYCLE -> "motorcycle"
    VehicleProfile.BICYCLE -> "bicycle"
    VehicleProfile.PEDESTRIAN, VehicleProfile.TRANSIT -> "pedestrian"
}

/** TomTom travel mode for a vehicle profile, as the relay's route request takes it. */
internal fun toTomTomProfile(profile: VehicleProfile): String = when (profile) {
    // Groups the profiles the same way as toValhallaProfile.
    VehicleProfile.CAR, VehicleProfile.EV -> "car"
    VehicleProfile.TRUCK -> "truck"
    VehicleProfile.MOTORCYCLE -> "motorcycle"
    VehicleProfile.BICYCLE -> "bicycle"
    VehicleProfile.PEDESTRIAN, VehicleProfile.TRANSIT -> "pedestrian"
}

/** Where routes start: the GPS fix while the origin is GPS, else the chosen start place; null when unknown. */
internal fun routeOrigin(
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    currentLocation: MutableState<Location?>
): Pair<Double, Double>? =
    if (isOriginGps.value) currentLocation.value?.let { it.latitude to it.longitude }
    else startPlace.value?.let { it.lat to it.lng }

/**
 * Asks for routes from (fromLat, fromLng) through the waypoints to dest: TransitClient for the
 * TRANSIT profile, the relay's TomTom routing when the routing provider is TOMTOM, Valhalla
 * otherwise. New routes replace the shown ones, the first selected, and are drawn; a failure goes
 * to routeError.
 */
internal fun fetchRoutes(
    scope: CoroutineScope,
    routes: MutableState<List<Route>>,
    transitItineraries: MutableState<List<TransitItinerary>>,
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    currentProfile: MutableState<VehicleProfile>,
    isRouting: MutableState<Boolean>,
    routeError: MutableState<String?>,
    app: GpsApp,
    context: Context,
    snackbarHostState: SnackbarHostState,
    waypoints: MutableState<List<Place>>,
    arriveByTime: MutableState<Long?>,
    selectedRouteIndex: MutableIntState,
    trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    isNavigating: MutableState<Boolean>,
    currentNavStepIndex: MutableIntState,
    fromLat: Double,
    fromLng: Double,
    dest: Place
) {
    // Settings are read fresh on every call, so a changed provider or avoid option applies to the
    // next request.
    val settings = SettingsStore(context).load()
    val profile = currentProfile.value
    // Waypoints are read once here; a waypoint added while the request runs does not join it.
    val wp = waypoints.value.map { it.lat to it.lng }
    // Reset to false in show or at the end of the transit branch; in the relay branch that waits
    // for the callback.
    isRouting.value = true
    // An earlier error is cleared before the new attempt.
    routeError.value = null
    // A failed fetch leaves no earlier routes listed, drawn or ready to navigate.
    fun failed(e: Throwable) {
        // A throwable without a message falls back to the route_fetch_failed text.
        routeError.value = e.message ?: context.getString(R.string.route_fetch_failed)
        routes.value = emptyList()
        transitItineraries.value = emptyList()
        // Drawing an empty list removes the routes from the map.
        drawRoutes(routePolylines, mapRef, transitPolylines, context, trafficFlowData, emptyList())
    }
    fun show(result: Result<List<Route>>) {
        // Success replaces the routes, selects the first one, resets the navigation step to the
        // first and draws them; a failure goes through failed, and isRouting ends in both cases.
        result.onSuccess { newRoutes ->
            transitItineraries.value = emptyList()
            routes.value = newRoutes
            selectedRouteIndex.intValue = 0
            currentNavStepIndex.intValue = 0
            drawRoutes(routePolylines, mapRef, transitPolylines, context, trafficFlowData, newRoutes)
        }.onFailure(::failed)
        isRouting.value = false
    }
    when {
        profile == VehicleProfile.TRANSIT -> scope.launch {
            // An empty itinerary list is turned into a failure carrying the no_route text by
            // mapCatching, so failed reports it like any other error; on success the car routes
            // are emptied and only the first itinerary is drawn.
            app.transitClient.getTransitRoutes(fromLat, fromLng, dest.lat, dest.lng)
                .mapCatching { it.ifEmpty { error(context.getString(R.string.no_route)) } }.onSuccess { itineraries ->
                routes.value = emptyList()
                transitItineraries.value = itineraries
                drawTransitItinerary(routePolylines, mapRef, transitPolylines, itineraries.firstOrNull())
            }.onFailure(::failed)
            isRouting.value = false
        }
        // The relay answers on its socket's thread; the result is applied on the screen's scope.
        settings.routingProvider == RoutingProvider.TOMTOM -> app.serverClient.requestRoute(
            fromLat, fromLng, dest.lat, dest.lng, toTomTomProfile(profile),
            settings.avoidTolls, settings.avoidFerries, settings.avoidMotorways, 2, wp,
            arriveByTime.value?.let { DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it)) }
        ) { result -> scope.launch { show(result) } }
        else -> scope.launch {
            // This branch passes no arrive-by time: arriveByTime only reaches the relay request,
            // where it is formatted as ISO_INSTANT text.
            show(app.valhallaClient.getRoute(
                fromLat, fromLng, dest.lat, dest.lng, toValhallaProfile(profile),
                settings.avoidTolls, settings.avoidFerries, settings.avoidMotorways, 2, wp
            ))
        }
    }
}

/**
 * Makes the chosen place the destination: the results close, the place is kept in recent searches
 * and routes are fetched from the origin; with a GPS origin and no fix yet the no-GPS dialog shows.
 */
internal fun onSearchResult(
    scope: CoroutineScope,
    searchResults: MutableState<List<Place>>,
    routes: MutableState<List<Route>>,
    transitItineraries: MutableState<List<TransitItinerary>>,
    selectedRouteIndex: MutableIntState,
    isNavigating: MutableState<Boolean>,
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    startQuery: MutableState<String>,
    selectedPlace: MutableState<Place?>,
    destQuery: MutableState<String>,
    app: GpsApp,
    recentSearches: MutableState<List<RecentSearchEntity>>,
    showNoGpsDialog: MutableState<Boolean>,
    currentLocation: MutableState<Location?>,
    mapRef: MutableState<MapLibreMap?>,
    routePolylines: MutableState<List<Polyline>>,
    transitPolylines: MutableState<List<Polyline>>,
    currentProfile: MutableState<VehicleProfile>,
    isRouting: MutableState<Boolean>,
    routeError: MutableState<String?>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    waypoints: MutableState<List<Place>>,
    arriveByTime: MutableState<Long?>,
    trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    currentNavStepIndex: MutableIntState,
    place: Place
) {
    // The results, the destination field and selectedPlace update at once, before any routing
    // starts.
    searchResults.value = emptyList()
    destQuery.value = place.name
    selectedPlace.value = place
    // Saving the recent search runs on its own coroutine, so routing does not wait for it; the
    // list is reread after the insert.
    scope.launch {
        val dao = app.database.recentSearchDao()
        dao.insert(RecentSearchEntity(place.id, place.name, place.address, place.lat, place.lng))
        recentSearches.value = dao.getRecent()
    }
    val from = routeOrigin(isOriginGps, startPlace, currentLocation)
    if (from == null) {
        // Without a fix there is nothing to route from yet; a typed start that is missing is not an error.
        if (isOriginGps.value) showNoGpsDialog.value = true
        return
    }
    // Routes go from the resolved origin to the place just chosen.
    fetchRoutes(
        scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines, currentProfile,
        isRouting, routeError, app, context, snackbarHostState, waypoints, arriveByTime,
        selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex, from.first, from.second, place
    )
}

/** Click on a waypoint search result: the place joins the stops, the search closes, routes are fetched again. */
internal fun placeClickHandler(
    place: Place,
    waypoints: MutableState<List<Place>>,
    showAddWaypointSearch: MutableState<Boolean>,
    selectedPlace: MutableState<Place?>,
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    currentLocation: MutableState<Location?>,
    scope: CoroutineScope,
    routes: MutableState<List<Route>>,
    transitItineraries: MutableState<List<TransitItinerary>>,
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    currentProfile: MutableState<VehicleProfile>,
    isRouting: MutableState<Boolean>,
    routeError: MutableState<String?>,
    app: GpsApp,
    context: Context,
    snackbarHostState: SnackbarHostState,
    arriveByTime: MutableState<Long?>,
    selectedRouteIndex: MutableIntState,
    trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    isNavigating: MutableState<Boolean>,
    currentNavStepIndex: MutableIntState,
): () -> Unit = {
    waypoints.value = waypoints.value + place
    showAddWaypointSearch.value = false
    val dest = selectedPlace.value
    val from = routeOrigin(isOriginGps, startPlace, currentLocation)
    if (dest != null && from != null) {
        // The waypoint is appended before this call, so fetchRoutes reads the new list; without a
        // destination or an origin the waypoint is only stored, and a place added twice appears
        // twice.
        fetchRoutes(
            scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines, currentProfile,
            isRouting, routeError, app, context, snackbarHostState, waypoints, arriveByTime,
            selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex, from.first, from.second, dest
        )
    }
}

/** MapLibre click entry: resolves the tapped point on the screen's scope and consumes the click. */
internal fun handleMapClick(
    scope: CoroutineScope,
    app: GpsApp,
    context: Context,
    isSelectingStartLocation: MutableState<Boolean>,
    isOriginGps: MutableState<Boolean>,
    startPlace: MutableState<Place?>,
    startQuery: MutableState<String>,
    selectedPlace: MutableState<Place?>,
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
    currentLocation: MutableState<Location?>,
    point: LatLng
): Boolean {
    // The tapped point is resolved on its own coroutine, so the click is reported as handled
    // before its place is known.
    scope.launch {
        resolveMapClick(
            app, point, context, isSelectingStartLocation, isOriginGps, startPlace, startQuery,
            selectedPlace, scope, routes, transitItineraries, routePolylines, mapRef, transitPolylines,
            currentProfile, isRouting, routeError, snackbarHostState, waypoints, arriveByTime,
            selectedRouteIndex, trafficFlowData, isNavigating, currentNavStepIndex, searchResults,
            destQuery, recentSearches, showNoGpsDialog, currentLocation
        )
    }
    // Returning true tells MapLibre the click is consumed.
    return true
}
