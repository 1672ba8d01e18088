/*
 * Describes one leg of a transit route: its mode, timing, named endpoints with coordinates, route
 * labels and color, plus a polyline stored as nested Double lists.
 */
package com.dratara.nav.model

data class TransitLeg(
    val mode: String,
    val duration: Long,
    val distance: Double,
    val startTime: String,
    val endTime: String,
    val fromName: String,
    val fromLat: Double,
    val fromLon: Double,
    val toName: String,
    val toLat: Double,
    val toLon: Double,
    val routeShortName: String,
    val routeLongName: String,
    val headsign: String,
    val agencyName: String,
    val routeColor: String,
    val polyline: List<List<Double>>
)
