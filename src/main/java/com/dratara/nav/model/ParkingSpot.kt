/*
 * Holds coordinates of a spot, stamped with creation time by default.
 */
package com.dratara.nav.model

data class ParkingSpot(val id: String, val lat: Double, val lng: Double, val timestamp: Long = System.currentTimeMillis())
