/*
 * One hour's forecast: time as a string, temperature and a numeric weather code.
 */
package com.dratara.nav.model

data class HourlyForecast(
    val time: String,
    val temperature: Double,
    val weatherCode: Int
)
