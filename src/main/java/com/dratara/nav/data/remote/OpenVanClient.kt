/*
 * Fetches the whole fuel-price response through Retrofit with a Gson converter and returns one
 * country's gasoline price as a Result. The lookup runs on the IO dispatcher.
 */
package com.dratara.nav.data.remote

import com.dratara.nav.util.Endpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OpenVanClient(baseUrl: String = Endpoint.OPENVAN.defaultUrl) {

    private val api: OpenVanApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OpenVanApi::class.java)

    suspend fun getCountryAverage(countryCode: String): Result<Double> = withContext(Dispatchers.IO) {
        try {
            val response = api.getFuelPrices()
            val data = response.getAsJsonObject("data")
            val countries = data?.getAsJsonObject("countries")
                ?: return@withContext Result.failure(Exception("No data"))
            val country = countries.getAsJsonObject(countryCode)
            // A missing country entry or gasoline field still succeeds with 0.0. Only a missing
            // data or countries object, or a thrown exception, gives a failure.
            val gasoline = country?.get("gasoline")?.asDouble ?: 0.0
            Result.success(gasoline)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
