package com.dratara.nav.ui.map

import android.content.Context
import android.graphics.Color
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratara.nav.model.Route
import com.dratara.nav.model.TrafficFlowMeasurement
import com.dratara.nav.model.TransitItinerary
import com.dratara.nav.util.SettingsStore
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Opaque ARGB colours; the literals are Longs, so toInt gives the signed Int colour value.
 */
private val SELECTED_COLOR = 0xFF1E88E5.toInt()
private val ALTERNATE_COLOR = 0xFF9E9E9E.toInt()

/**
 * Points are [lat, lng]; each needs at least two entries.
 */
private fun latLngs(polyline: List<List<Double>>) = polyline.map { LatLng(it[0], it[1]) }

/**
 * Both route and transit lines are removed, so each draw starts from an empty map.
 */
internal fun clearLines(map: MapLibreMap, routePolylines: MutableState<List<Polyline>>, transitPolylines: MutableState<List<Polyline>>) {
    (routePolylines.value + transitPolylines.value).forEach { map.removePolyline(it) }
    routePolylines.value = emptyList()
    transitPolylines.value = emptyList()
}

/** Green, orange or red by the jamFactor of the flow measurement nearest the point (within 150 m); blue without one. */
private fun congestionColor(flow: List<TrafficFlowMeasurement>, lat: Double, lng: Double): Int {
    val nearest = flow.minByOrNull { haversine(lat, lng, it.lat, it.lng) }
    // Empty flow data or a nearest measurement over 150 m away gives blue.
    if (nearest == null || haversine(lat, lng, nearest.lat, nearest.lng) > 150.0) return SELECTED_COLOR
    return when {
        // Thresholds: 0.2 is green, 0.4 orange, 0.6 red.
        nearest.jamFactor < 0.25f -> 0xFF43A047.toInt()
        nearest.jamFactor < 0.6f -> 0xFFFB8C00.toInt()
        else -> 0xFFE53935.toInt()
    }
}

/**
 * Replaces the drawn lines with these routes: alternates thin and grey, the selected one on top in
 * blue, or coloured by congestion where traffic flow data covers it and the traffic-flow layer is on.
 */
internal fun drawRoutes(
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    context: Context,
    trafficFlowData: MutableState<List<TrafficFlowMeasurement>>,
    routes: List<Route>,
    selectedIndex: Int = 0
) {
    val map = mapRef.value ?: return
    clearLines(map, routePolylines, transitPolylines)
    // Alternates are added first, so the selected line, added after them, lies on top.
    val lines = routes.filterIndexed { i, _ -> i != selectedIndex }.map {
        map.addPolyline(PolylineOptions().addAll(latLngs(it.polyline)).color(ALTERNATE_COLOR).width(5f))
    }.toMutableList()
    val selected = routes.getOrNull(selectedIndex)
    if (selected != null) {
        // With the traffic-flow layer off, the flow list is empty and the line is all blue.
        val flow = if (SettingsStore(context).load().showTrafficFlow) trafficFlowData.value else emptyList()
        // Consecutive segments of one colour are drawn as one line.
        var run = mutableListOf<LatLng>()
        var runColor = SELECTED_COLOR
        // Each segment is coloured by its midpoint. A route with one point draws nothing.
        for ((a, b) in selected.polyline.windowed(2)) {
            val color = congestionColor(flow, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2)
            if (run.isNotEmpty() && color != runColor) {
                lines += map.addPolyline(PolylineOptions().addAll(run).color(runColor).width(8f))
                // A new run starts at the previous run's last point, so the lines join without a
                // gap. Segments green, green, red give p0–p2 green and p2–p3 red.
                run = mutableListOf(run.last())
            }
            if (run.isEmpty()) run.add(LatLng(a[0], a[1]))
            run.add(LatLng(b[0], b[1]))
            runColor = color
        }
        if (run.isNotEmpty()) lines += map.addPolyline(PolylineOptions().addAll(run).color(runColor).width(8f))
    }
    routePolylines.value = lines
}

/** While navigating, draws only the part of the selected route still ahead of the fix. */
internal fun redrawNavigationRoute(
    isNavigating: MutableState<Boolean>,
    routes: MutableState<List<Route>>,
    selectedRouteIndex: MutableIntState,
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    currentNavStepIndex: MutableIntState,
    loc: Location
) {
    // Checked first, so a fix arriving after navigation ends leaves the lines alone.
    if (!isNavigating.value) return
    val map = mapRef.value ?: return
    val polyline = routes.value.getOrNull(selectedRouteIndex.intValue)?.polyline ?: return
    // The line starts at the fix and goes on from the route point nearest to it.
    val nearest = polyline.indices.minByOrNull { haversine(loc.latitude, loc.longitude, polyline[it][0], polyline[it][1]) } ?: return
    clearLines(map, routePolylines, transitPolylines)
    routePolylines.value = listOf(map.addPolyline(
        PolylineOptions().add(LatLng(loc.latitude, loc.longitude)).addAll(latLngs(polyline.drop(nearest)))
            .color(SELECTED_COLOR).width(8f)
    ))
}

/** Draws an itinerary's legs, transit legs in their route colour and walks grey. */
internal fun drawTransitItinerary(
    routePolylines: MutableState<List<Polyline>>,
    mapRef: MutableState<MapLibreMap?>,
    transitPolylines: MutableState<List<Polyline>>,
    itinerary: TransitItinerary?
) {
    val map = mapRef.value ?: return
    clearLines(map, routePolylines, transitPolylines)
    transitPolylines.value = itinerary?.legs.orEmpty().map { leg ->
        val color = if (leg.mode == "WALK") ALTERNATE_COLOR
            else runCatching { Color.parseColor("#${leg.routeColor}") }.getOrDefault(SELECTED_COLOR)
        map.addPolyline(PolylineOptions().addAll(latLngs(leg.polyline)).color(color).width(6f))
    }
}
