/*
 * Consumes a stream of nullable device locations during turn-by-turn navigation and drives the map
 * UI from each fix. Every non-null fix with a selected route first recomputes the arrival time
 * from the steps not yet passed, moves the camera to a tilted view and redraws the route,
 * reporting any exception through routeError. It then measures how far the fix lies from the route
 * polyline and, beyond 150 m, launches a reroute on the given scope through either the TomTom
 * server client or the Valhalla client, chosen from saved settings. All state is shared with the
 * caller through Compose state holders, and isRerouting stops a second reroute from starting while
 * one is pending.
 */
package com.dratara.nav.ui.map

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dratara.nav.GpsApp
import com.dratara.nav.R
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.util.SettingsStore
import com.dratara.nav.util.TtsHelper

import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import org.maplibre.android.annotations.Polyline
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Implements FlowCollector so it can be handed to a location flow's collect; it keeps no state of
 * its own and writes every result into the state holders passed in.
 */
class NavigationLocationCollector(
    private val scope: CoroutineScope,
    private val routes: MutableState<List<Route>>,
    private val selectedRouteIndex: MutableIntState,
    private val currentNavStepIndex: MutableIntState,
    private val currentSpeed: MutableDoubleState,
    private val arrivalTime: MutableState<String>,
    private val mapRef: MutableState<MapLibreMap?>,
    private val isNavigating: MutableState<Boolean>,
    private val routePolylines: MutableState<List<Polyline>>,
    private val transitPolylines: MutableState<List<Polyline>>,
    private val routeError: MutableState<String?>,
    private val selectedPlace: MutableState<Place?>,
    private val isRerouting: MutableState<Boolean>,
    private val context: Context,
    private val app: GpsApp,
    private val currentProfile: MutableState<VehicleProfile>,
    private val waypoints: MutableState<List<Place>>,
    private val arriveByTime: MutableState<Long?>,
    private val tts: TtsHelper,
    private val trafficFlowData: MutableState<List<TrafficFlowMeasurement>>
) : FlowCollector<Location?> {

    override suspend fun emit(
        loc: Location?
    ) {
        // A null fix does nothing: arrival time, camera and reroute state keep their previous
        // values.
        if (loc == null) return
        // With no route at the selected index (empty list or out-of-range index) the whole update,
        // including the off-route check, is skipped.
        val route =
            routes.value
                .getOrNull(
                    selectedRouteIndex.intValue
                ) ?: return
        // Recalculate the arrival time from the remaining steps
        try {
            // Sums the lengths of the current step and all later ones; an index past the end drops
            // everything and gives 0.
            val stepDist =
                route.instructions
                    .drop(
                        currentNavStepIndex.intValue
                    ).sumOf { it.distance }
            val distKm =
                stepDist / 1000.0
            // currentSpeed is treated as km/h: 5000 m left at 50 gives 5.0 / 50 * 3600 = 360 s. At
            // or below 1.0, or with nothing left, the route's own step durations are summed
            // instead, which avoids dividing by a zero or near-zero speed.
            val secRemaining =
                if (currentSpeed.doubleValue > 1.0 &&
                    distKm > 0.0
                ) {
                    (
                        distKm /
                            currentSpeed.doubleValue *
                            3600.0
                    ).toLong()
                } else {
                    route.instructions
                        .drop(
                            currentNavStepIndex.intValue
                        ).sumOf { it.duration }
                        .toLong()
                }
            updateArrivalTime(arrivalTime, secRemaining)
            // Centres on the fix at zoom 17 with 60° tilt, animated over 500 ms; the view follows
            // the fix's bearing when it carries one and faces north otherwise.
            mapRef.value?.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition
                        .Builder()
                        .target(
                            LatLng(loc.latitude, loc.longitude)
                        ).zoom(
                            17.0
                        ).bearing(
                            if (loc.hasBearing()) {
                                loc.bearing.toDouble()
                            } else {
                                0.0
                            }
                        ).tilt(
                            60.0
                        ).build()
                ),
                500
            )
            // Receives the fix and the current step index along with the polyline holders it
            // redraws.
            redrawNavigationRoute(
                isNavigating,
                routes,
                selectedRouteIndex,
                routePolylines,
                mapRef,
                transitPolylines,
                currentNavStepIndex,
                loc
            )
        } catch (e: Exception) {
            // Only the message is surfaced; the off-route check below still runs after a failure
            // here.
            routeError.value = "Navigation error: ${e.message}"
        }
        // Check if we've gone off-route (>150m from route polyline)
        val dest = selectedPlace.value
        // The flag stops repeated fixes from starting overlapping reroutes, and without a
        // destination there is nothing to route to.
        if (!isRerouting.value && dest != null) {
            val routePolyline =
                route.polyline
            if (routePolyline.isNotEmpty()) {
                val nearestDist =
                    run {
                        // Each point is read as [lat, lng]; distance is planar in degrees, scaled
                        // by 111000 m per degree on both axes. A polyline with a single point has
                        // no pairs, so the result falls back to MAX_VALUE and counts as off-route.
                        routePolyline.windowed(2).minOfOrNull { seg ->
                            if (seg.size < 2) {
                                return@minOfOrNull Double.MAX_VALUE
                            }
                            val (ax, ay) = seg[0][0] to seg[0][1]
                            val (bx, by) = seg[1][0] to seg[1][1]
                            val abSq =
                                ((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
                            // A zero-length segment (a repeated point) would divide by zero below,
                            // so the distance to that point is used directly.
                            if (abSq == 0.0) {
                                return@minOfOrNull sqrt(
                                    (loc.latitude - ax).pow(2) +
                                        (loc.longitude - ay).pow(2)
                                ) * 111000.0
                            }
                            // Projection of the location onto the segment, clamped to its ends
                            val t =
                                (
                                    (
                                        (loc.latitude - ax) *
                                            (bx - ax) +
                                            (loc.longitude - ay) * (by - ay)
                                    ) /
                                        abSq
                                ).coerceIn(0.0, 1.0)
                            // Example: segment (0,0)–(0,0.001) and fix (0.0005,0.0005) give t =
                            // 0.5, nearest point (0,0.0005) and distance 0.0005 * 111000 = 55.5 m,
                            // which stays on route.
                            sqrt(
                                (loc.latitude - (ax + t * (bx - ax))).pow(2) +
                                    (loc.longitude - (ay + t * (by - ay))).pow(2)
                            ) * 111000.0
                        } ?: Double.MAX_VALUE
                    }
                // The flag is set before launching so later fixes skip this block until the
                // coroutine or callback clears it; the new route starts from this fix, not from
                // any later one.
                if (nearestDist > 150.0) {
                    // Off-route — re-calculate
                    isRerouting.value = true
                    scope.launch {
                        // Settings are read fresh for every reroute, so changes to provider,
                        // avoidances or voice guidance take effect without rebuilding the
                        // collector.
                        val settings =
                            SettingsStore(
                                context
                            ).load()
                        // TomTom results arrive through the callback, so the coroutine returns
                        // right after issuing the request; the Valhalla path below handles its
                        // result within the coroutine.
                        if (settings.routingProvider == RoutingProvider.TOMTOM) {
                            val tomtomProfile =
                                toTomTomProfile(
                                    currentProfile.value
                                )
                            val wp = waypoints.value.map { it.lat to it.lng }
                            // Optional arrive-by time in epoch milliseconds, formatted as an
                            // ISO-8601 UTC instant, e.g. 0 becomes 1970-01-01T00:00:00Z; only this
                            // branch sends it.
                            val arriveAt =
                                arriveByTime.value?.let {
                                    DateTimeFormatter.ISO_INSTANT.format(
                                        Instant.ofEpochMilli(it)
                                    )
                                }
                            // The callback clears the rerouting flag once the request completes
                            app.serverClient.requestRoute(
                                loc.latitude,
                                loc.longitude,
                                dest.lat,
                                dest.lng,
                                tomtomProfile,
                                settings.avoidTolls,
                                settings.avoidFerries,
                                settings.avoidMotorways,
                                1,
                                wp,
                                arriveAt
                            ) { result ->
                                if (result.isSuccess) {
                                    // getOrThrow cannot throw here because isSuccess was checked
                                    // first.
                                    val newRoutes =
                                        result.getOrThrow()
                                    routes.value = newRoutes
                                    // The new list replaces the old one, so selection and step
                                    // progress restart at the first route and first step.
                                    selectedRouteIndex.intValue = 0
                                    currentNavStepIndex.intValue = 0
                                    drawRoutes(
                                        routePolylines,
                                        mapRef,
                                        transitPolylines,
                                        context,
                                        trafficFlowData,
                                        newRoutes
                                    )
                                    if (settings.voiceGuidance) {
                                        tts.speak(
                                            context.getString(
                                                R.string.rerouting
                                            )
                                        )
                                    }
                                }
                                // Cleared on failure as well, so the next off-route fix can try
                                // again.
                                isRerouting.value = false
                            }
                            return@launch
                        }
                        // Valhalla is used for any provider other than TomTom, with the same
                        // request fields except the arrive-by time.
                        val profile =
                            toValhallaProfile(
                                currentProfile.value
                            )
                        val wp = waypoints.value.map { it.lat to it.lng }
                        val result =
                            app.valhallaClient.getRoute(
                                loc.latitude,
                                loc.longitude,
                                dest.lat,
                                dest.lng,
                                profile,
                                settings.avoidTolls,
                                settings.avoidFerries,
                                settings.avoidMotorways,
                                1,
                                wp
                            )
                        // On failure the previous routes stay in place and no error is shown.
                        if (result.isSuccess) {
                            val newRoutes =
                                result.getOrThrow()
                            routes.value = newRoutes
                            selectedRouteIndex.intValue = 0
                            currentNavStepIndex.intValue = 0
                            drawRoutes(
                                routePolylines,
                                mapRef,
                                transitPolylines,
                                context,
                                trafficFlowData,
                                newRoutes
                            )
                            if (settings.voiceGuidance) {
                                tts.speak(
                                    context.getString(
                                        R.string.rerouting
                                    )
                                )
                            }
                        }
                        // Reached on success and failure alike, re-enabling the off-route check
                        // for later fixes.
                        isRerouting.value = false
                    }
                }
            }
        }
    }
}
