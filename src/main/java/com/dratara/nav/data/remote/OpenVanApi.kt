package com.dratara.nav.data.remote

import com.google.gson.JsonObject
import retrofit2.http.GET

/**
 * OpenVan fuel price endpoint; the reply is the full price set by country, returned as raw JSON.
 */
interface OpenVanApi {
    /**
     * A relative path, resolved against the Retrofit base URL, which must end in a slash.
     */
    @GET("api/fuel/prices")
    suspend fun getFuelPrices(): JsonObject
}
