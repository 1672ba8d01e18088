/*
 * Retrofit GET to interpreter, sending the query as data and returning raw JSON.
 */
package com.dratara.nav.data.remote

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

interface OverpassApi {
    @GET("interpreter")
    suspend fun query(@Query("data") data: String): JsonObject
}
