/*
 * Persists AppSettings as separate keys in a private SharedPreferences file and rebuilds them from
 * it. load reads every key with a default, so a fresh install still yields a complete settings
 * object. save writes the same keys back through one editor. The two methods must agree on each
 * key string and its encoding: the vehicle profile is stored as an enum ordinal, the routing
 * provider as its enum name, and the sharing mode as a single boolean.
 */
package com.dratara.nav.util

import android.content.Context
import android.content.SharedPreferences
import com.dratara.nav.model.AppSettings
import com.dratara.nav.model.RoutingProvider
import com.dratara.nav.model.SharingMode
import com.dratara.nav.model.VehicleProfile

class SettingsStore(context: Context) {
    /**
     * Both methods use this one file, so a key renamed in only one of them silently falls back to
     * its default on load.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("gps_settings", Context.MODE_PRIVATE)

    /**
     * Builds a new AppSettings on each call. A missing key takes the literal default written
     * beside it, and a null string becomes an empty string.
     */
    fun load(): AppSettings {
        // The vehicle profile is looked up by its stored ordinal, so reordering the VehicleProfile
        // entries changes which profile older saves map to. A true sharing_enabled loads as
        // ANONYMOUS_RELAY and false as LOCAL_ONLY. An unknown routing_provider name, such as one
        // from a renamed entry, is caught and replaced by VALHALLA.
        return AppSettings(
            unitsKm = prefs.getBoolean("units_km", true),
            vehicleProfile = VehicleProfile.entries[prefs.getInt("vehicle_profile", 0)],
            fuelConsumption = prefs.getFloat("fuel_consumption", 8.0f),
            fuelPrice = prefs.getFloat("fuel_price", 1.80f),
            sensorSensitivity = prefs.getFloat("sensor_sensitivity", 1.0f),
            avoidTolls = prefs.getBoolean("avoid_tolls", false),
            avoidFerries = prefs.getBoolean("avoid_ferries", false),
            avoidMotorways = prefs.getBoolean("avoid_motorways", false),
            emergencyContact = prefs.getString("emergency_contact", "") ?: "",
            sharingMode = if (prefs.getBoolean("sharing_enabled", false)) SharingMode.ANONYMOUS_RELAY else SharingMode.LOCAL_ONLY,
            hasSeenWelcome = prefs.getBoolean("has_seen_welcome", false),
            voiceGuidance = prefs.getBoolean("voice_guidance", true),
            nightMode = prefs.getBoolean("night_mode", false),
            speedLimitWarnEnabled = prefs.getBoolean("speed_limit_warn", true),
            plateLastDigit = prefs.getString("plate_last_digit", "") ?: "",
            plateEmissionClass = prefs.getString("plate_emission_class", "") ?: "",
            plateIsElectric = prefs.getBoolean("plate_electric", false),
            plateIsHybrid = prefs.getBoolean("plate_hybrid", false),
            plateHasPermit = prefs.getBoolean("plate_permit", false),
            restrictionWarnEnabled = prefs.getBoolean("restriction_warn", true),
            parkingSpotEnabled = prefs.getBoolean("parking_spot_enabled", true),
            show3DBuildings = prefs.getBoolean("show_3d_buildings", true),
            showParkingSpots = prefs.getBoolean("show_parking_spots", true),
            showRestrictionZones = prefs.getBoolean("show_restriction_zones", true),
            showSpeedCameras = prefs.getBoolean("show_speed_cameras", true),
            showTrafficIncidents = prefs.getBoolean("show_traffic_incidents", true),
            showTrafficFlow = prefs.getBoolean("show_traffic_flow", true),
            showTransitStops = prefs.getBoolean("show_transit_stops", true),
            routingProvider = try { RoutingProvider.valueOf(prefs.getString("routing_provider", RoutingProvider.VALHALLA.name) ?: RoutingProvider.VALHALLA.name) } catch (_: Exception) { RoutingProvider.VALHALLA }
        )
    }

    /**
     * Writes all fields through a single editor, so they become visible together once it is
     * applied.
     */
    fun save(settings: AppSettings) {
        // Inside this scope block, the final apply() resolves to the editor's own apply, not
        // Kotlin's scope function.
        prefs.edit().apply {
            putBoolean("units_km", settings.unitsKm)
            // Stored as the ordinal, matching the entries index lookup in load.
            putInt("vehicle_profile", settings.vehicleProfile.ordinal)
            putFloat("fuel_consumption", settings.fuelConsumption)
            putFloat("fuel_price", settings.fuelPrice)
            putFloat("sensor_sensitivity", settings.sensorSensitivity)
            putBoolean("avoid_tolls", settings.avoidTolls)
            putBoolean("avoid_ferries", settings.avoidFerries)
            putBoolean("avoid_motorways", settings.avoidMotorways)
            putString("emergency_contact", settings.emergencyContact)
            // Only ANONYMOUS_RELAY is stored as true; any other mode is saved as false and reloads
            // as LOCAL_ONLY.
            putBoolean("sharing_enabled", settings.sharingMode == SharingMode.ANONYMOUS_RELAY)
            putBoolean("has_seen_welcome", settings.hasSeenWelcome)
            putBoolean("voice_guidance", settings.voiceGuidance)
            putBoolean("night_mode", settings.nightMode)
            putBoolean("speed_limit_warn", settings.speedLimitWarnEnabled)
            putString("plate_last_digit", settings.plateLastDigit)
            putString("plate_emission_class", settings.plateEmissionClass)
            putBoolean("plate_electric", settings.plateIsElectric)
            putBoolean("plate_hybrid", settings.plateIsHybrid)
            putBoolean("plate_permit", settings.plateHasPermit)
            putBoolean("restriction_warn", settings.restrictionWarnEnabled)
            putBoolean("parking_spot_enabled", settings.parkingSpotEnabled)
            putBoolean("show_3d_buildings", settings.show3DBuildings)
            putBoolean("show_parking_spots", settings.showParkingSpots)
            putBoolean("show_restriction_zones", settings.showRestrictionZones)
            putBoolean("show_speed_cameras", settings.showSpeedCameras)
            putBoolean("show_traffic_incidents", settings.showTrafficIncidents)
            putBoolean("show_traffic_flow", settings.showTrafficFlow)
            putBoolean("show_transit_stops", settings.showTransitStops)
            // Stored by name so that load can map it back with valueOf.
            putString("routing_provider", settings.routingProvider.name)
            // Updates the in-memory values at once and writes to disk in the background, returning
            // no success result.
            apply()
        }
    }
}
