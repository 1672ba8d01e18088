/*
 * Holds the user's navigation preferences as one immutable value in which every field has a
 * default, so AppSettings() with no arguments yields a complete set of settings.
 */
package com.dratara.nav.model

/**
 * As a data class it gets equals and copy, so one setting is changed with copy(field = value)
 * while the old instance stays as it was. By default all show flags and warning toggles are on,
 * all three avoid options are off, and routing uses the CAR profile with VALHALLA.
 */
data class AppSettings(
    val unitsKm: Boolean = true,
    val vehicleProfile: VehicleProfile = VehicleProfile.CAR,
    val fuelConsumption: Float = 8f,
    val fuelPrice: Float = 1.80f,
    val sensorSensitivity: Float = 1.0f,
    val avoidTolls: Boolean = false,
    val avoidFerries: Boolean = false,
    val avoidMotorways: Boolean = false,
    val emergencyContact: String = "",
    val sharingMode: SharingMode = SharingMode.LOCAL_ONLY,
    val hasSeenWelcome: Boolean = false,
    val voiceGuidance: Boolean = true,
    val nightMode: Boolean = false,
    val speedLimitWarnEnabled: Boolean = true,
    val plateLastDigit: String = "",
    val plateEmissionClass: String = "",
    val plateIsElectric: Boolean = false,
    val plateIsHybrid: Boolean = false,
    val plateHasPermit: Boolean = false,
    val restrictionWarnEnabled: Boolean = true,
    val parkingSpotEnabled: Boolean = true,
    val show3DBuildings: Boolean = true,
    val showParkingSpots: Boolean = true,
    val showRestrictionZones: Boolean = true,
    val showSpeedCameras: Boolean = true,
    val showTrafficIncidents: Boolean = true,
    val showTrafficFlow: Boolean = true,
    val showTransitStops: Boolean = true,
    val routingProvider: RoutingProvider = RoutingProvider.VALHALLA,
)
