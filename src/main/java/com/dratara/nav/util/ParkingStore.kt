/*
 * Keeps one parked-car position in private shared preferences. Coordinates are stored as floats,
 * so load returns them at reduced precision.
 */
package com.dratara.nav.util

import android.content.Context
import com.dratara.nav.model.ParkedCar

class ParkingStore(context: Context) {
    private val prefs = context.getSharedPreferences("parking", Context.MODE_PRIVATE)

    fun load(): ParkedCar? {
        val lat = prefs.getFloat("car_lat", Float.NaN)
        val lng = prefs.getFloat("car_lng", Float.NaN)
        val time = prefs.getLong("car_time", 0L)
        // NaN defaults mark missing coordinates, and a time of 0 counts as no saved car.
        if (lat.isNaN() || lng.isNaN() || time == 0L) return null
        return ParkedCar(lat.toDouble(), lng.toDouble(), time)
    }

    fun save(car: ParkedCar) {
        prefs.edit()
            .putFloat("car_lat", car.lat.toFloat())
            .putFloat("car_lng", car.lng.toFloat())
            .putLong("car_time", car.time)
            .apply()
    }

    fun clear() {
        // Removes every key in the "parking" file.
        prefs.edit().clear().apply()
    }
}
