/*
 * Keeps the map's traffic incident markers in step with a list of incidents. The update removes
 * the markers held in the shared MutableState, adds one tinted marker per incident and stores the
 * new list, so the state holds exactly the markers to remove next time. Clearing also empties the
 * list when no map is set, but the update then returns before touching anything.
 */
package com.dratara.nav.ui.map

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.dratara.nav.model.TrafficIncident
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** Replaces the incident markers: one per incident, its iconResName drawable tinted with its markerColor. */
internal fun updateTrafficIncidentMarkers(
    trafficIncidentMarkers: MutableState<List<Marker>>,
    mapRef: MutableState<MapLibreMap?>,
    context: Context,
    incidents: List<TrafficIncident>
) {
    // With no map yet, the old marker list is left as it is and nothing is added.
    val map = mapRef.value ?: return
    clearTrafficIncidentMarkers(trafficIncidentMarkers, mapRef)
    // One IconFactory serves every marker in this pass.
    val icons = IconFactory.getInstance(context)
    trafficIncidentMarkers.value = incidents.map { incident ->
        val resId = context.resources.getIdentifier(incident.iconResName, "drawable", context.packageName)
        // mutate() gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource; iconResName must name a drawable in this package, otherwise this line
        // throws.
        val icon = ContextCompat.getDrawable(context, resId)!!.mutate().apply { setTint(incident.markerColor) }.toBitmap()
        map.addMarker(
            MarkerOptions().position(LatLng(incident.lat, incident.lng))
                .title(incident.description.ifBlank { incident.type })
                .snippet(incident.roadName)
                .icon(icons.fromBitmap(icon))
        )
    }
}

internal fun clearTrafficIncidentMarkers(trafficIncidentMarkers: MutableState<List<Marker>>, mapRef: MutableState<MapLibreMap?>) {
    // Removes only the markers this state recorded, leaving other annotations on the map.
    mapRef.value?.let { map -> trafficIncidentMarkers.value.forEach(map::removeMarker) }
    trafficIncidentMarkers.value = emptyList()
}
