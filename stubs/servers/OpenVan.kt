// Stand-in for OpenVan's GET api/fuel/prices (OpenVanClient): per-country averages of the prices
// in stubs/data/fuel_prices.json.
package stubs

import com.google.gson.JsonParser

object OpenVan {
    fun prices(): Map<String, Any> {
        val countries = JsonParser.parseString(readData("fuel_prices.json")).asJsonObject
        return mapOf("data" to mapOf("countries" to countries.entrySet().associate { (code, fuels) ->
            code to fuels.asJsonObject.entrySet().associate { (fuel, prices) ->
                fuel to Math.round(prices.asJsonArray.map { it.asDouble }.average() * 1000) / 1000.0
            }
        }))
    }
}
