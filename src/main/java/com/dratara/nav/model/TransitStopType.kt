/*
 * Enumerates transit stop kinds, each pairing an OpenStreetMap key=value tag with a readable
 * display name.
 */
package com.dratara.nav.model

/**
 * The key part of osmTag varies across entries (highway, railway, amenity), so matching needs the
 * full pair.
 */
enum class TransitStopType(val osmTag: String, val displayName: String) {
    BUS_STOP("highway=bus_stop", "Bus Stop"),
    TRAM_STOP("railway=tram_stop", "Tram Stop"),
    TRAIN_STATION("railway=station", "Train Station"),
    SUBWAY("railway=subway", "Subway Station"),
    LIGHT_RAIL("railway=light_rail", "Light Rail Stop"),
    FERRY("amenity=ferry_terminal", "Ferry Terminal"),
    BUS_STATION("amenity=bus_station", "Bus Station"),
    SHARED_TAXI("amenity=shared_taxi", "Shared Taxi Stop")
}
