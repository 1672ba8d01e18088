/*
 * Carries current weather readings plus a list of hourly forecasts that is empty by default.
 */
package com.dratara.nav.model

data class Weather(
    val temperature: Double,
    val feelsLike: Double,
    val humidity: Int,
    val windSpeed: Double,
    val weatherCode: Int,
    val weatherDescription: String,
    val forecast: List<HourlyForecast> = emptyList()
)
