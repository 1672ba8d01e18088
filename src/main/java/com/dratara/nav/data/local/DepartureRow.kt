package com.dratara.nav.data.local

/**
 * One row of GtfsStopTimeDao.getNextDepartures: a stop time joined with its trip and route.
 */
data class DepartureRow(
    val tripId: String,
    val stopId: String,
    val departureTime: String,
    val arrivalTime: String,
    val stopSequence: Int,
    val routeId: String,
    val tripHeadsign: String,
    val routeShortName: String,
    val routeLongName: String,
    val routeColor: String
)
