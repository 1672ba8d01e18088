/*
 * One transit departure at a stop, with a derived clock string.
 */
package com.dratara.nav.model

data class StopDeparture(
    val routeShortName: String,
    val routeLongName: String,
    val headsign: String,
    val departureTime: String,
    val departureSeconds: Int,
    val tripId: String,
    val routeColor: String = "000000",
) {
    /**
     * Wraps hours past midnight: 90000 seconds gives 25 hours, shown as 01:00.
     */
    val displayTime: String get() = run {
        val h = departureSeconds / 3600
        val m = (departureSeconds % 3600) / 60
        "%02d:%02d".format(h % 24, m)
    }
}
