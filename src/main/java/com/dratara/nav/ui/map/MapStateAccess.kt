package com.dratara.nav.ui.map

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratara.nav.model.Place
import com.dratara.nav.model.Route
import com.dratara.nav.model.VehicleProfile
import com.dratara.nav.model.Warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.maplibre.android.maps.MapLibreMap

// Reads and writes of the map screen's shared state, as the screen's handlers call them.

internal fun readRoutes(routes: MutableState<List<Route>>): List<Route> = routes.value
internal fun setRoutes(routes: MutableState<List<Route>>, value: List<Route>) { routes.value = value }
internal fun readSelectedRouteIndex(selectedRouteIndex: MutableIntState): Int = selectedRouteIndex.intValue
internal fun setSelectedRouteIndex(selectedRouteIndex: MutableIntState, value: Int) { selectedRouteIndex.intValue = value }
internal fun readCurrentNavStepIndex(currentNavStepIndex: MutableIntState): Int = currentNavStepIndex.intValue
internal fun setCurrentNavStepIndex(currentNavStepIndex: MutableIntState, value: Int) { currentNavStepIndex.intValue = value }
internal fun readCurrentSpeed(currentSpeed: MutableDoubleState): Double = currentSpeed.doubleValue
internal fun readMapRef(mapRef: MutableState<MapLibreMap?>): MapLibreMap? = mapRef.value
internal fun setRouteError(routeError: MutableState<String?>, value: String) { routeError.value = value }
internal fun readSelectedPlace(selectedPlace: MutableState<Place?>): Place? = selectedPlace.value
internal fun readIsRerouting(isRerouting: MutableState<Boolean>): Boolean = isRerouting.value
internal fun setIsRerouting(isRerouting: MutableState<Boolean>, value: Boolean) { isRerouting.value = value }
internal fun readCurrentProfile(currentProfile: MutableState<VehicleProfile>): VehicleProfile = currentProfile.value
internal fun readWaypoints(waypoints: MutableState<List<Place>>): List<Place> = waypoints.value
internal fun readArriveByTime(arriveByTime: MutableState<Long?>): Long? = arriveByTime.value
internal fun getIsSelectingStartLocation(isSelectingStartLocation: MutableState<Boolean>): Boolean = isSelectingStartLocation.value
internal fun setIsSelectingStartLocation(isSelectingStartLocation: MutableState<Boolean>, value: Boolean) { isSelectingStartLocation.value = value }
internal fun setIsOriginGps(isOriginGps: MutableState<Boolean>, value: Boolean) { isOriginGps.value = value }
internal fun setStartPlace(startPlace: MutableState<Place?>, value: Place) { startPlace.value = value }
internal fun setStartQuery(startQuery: MutableState<String>, value: String) { startQuery.value = value }
internal fun setWarnings(warnings: MutableState<List<Warning>>, value: List<Warning>) { warnings.value = value }

/** Shows the clock time (HH:mm) reached after secRemaining seconds from now. */
internal fun updateArrivalTime(arrivalTime: MutableState<String>, secRemaining: Long) {
    arrivalTime.value = SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(Date(System.currentTimeMillis() + secRemaining * 1000))
}
