/*
 * Mirrors each emitted list of traffic incidents onto the map as markers, as long as the user's
 * settings allow it.
 */
package com.dratara.nav.ui.map

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dratara.nav.model.TrafficIncident
import com.dratara.nav.util.SettingsStore

import kotlinx.coroutines.flow.FlowCollector

import org.maplibre.android.annotations.Marker
import org.maplibre.android.maps.MapLibreMap

internal class TrafficIncidentCollector(
    private val context: Context,
    private val trafficIncidentMarkers: MutableState<List<Marker>>,
    private val mapRef: MutableState<MapLibreMap?>
) : FlowCollector<List<TrafficIncident>> {
    override suspend fun emit(value: List<TrafficIncident>) {
        // Settings are reloaded on every emission, so toggling showTrafficIncidents takes effect
        // at the next incident update. An empty list or a disabled setting clears the existing
        // markers.
        val s = SettingsStore(context).load()
        if (s.showTrafficIncidents && value.isNotEmpty()) {
            updateTrafficIncidentMarkers(trafficIncidentMarkers, mapRef, context, value)
        } else {
            clearTrafficIncidentMarkers(trafficIncidentMarkers, mapRef)
        }
    }
}
