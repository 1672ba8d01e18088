// Stand-in for Nominatim's jsonv2 "search" and "reverse" (NominatimClient, the POI search),
// answered from the named nodes and ways of stubs/data/osm.json.
package stubs

import com.google.gson.JsonObject

/**
 * search: the named elements whose name contains the query; reverse: the nearest named element
 * within 1 km, as "<name>, <street or area>, Athens".
 */
class Geocoder(private val osm: Osm) {
    private val named = osm.elements.filter { osm.type(it) != "relation" && osm.tag(it, "name") != null }
    private val streets = named.filter { osm.type(it) == "way" && osm.tag(it, "highway") != null }
    private val areas = named.filter { osm.tag(it, "place") != null }
    private val categories = listOf("amenity", "shop", "tourism", "place", "railway", "highway")

    private fun name(e: JsonObject) = osm.tag(e, "name")!!

    private fun center(e: JsonObject): P =
        if (osm.type(e) == "node") P(e["lat"].asDouble, e["lon"].asDouble) else osm.nodeIds(e).let { osm.point(it[it.size / 2]) }

    private fun displayName(e: JsonObject): String {
        val p = center(e)
        val around = (if (osm.type(e) == "node") streets else areas).minBy { osm.distance(it, p) }
        return "${name(e)}, ${name(around)}, Athens"
    }

    /**
     * Unranked file order, unlike Nominatim's importance ranking.
     */
    fun search(query: String, limit: Int): List<Map<String, Any>> =
        named.filter { name(it).contains(query, ignoreCase = true) }.take(limit).map { e ->
            val category = categories.firstOrNull { osm.tag(e, it) != null } ?: "place"
            // place_id is the OSM id here; Nominatim's place_id is its own.
            mapOf(
                "place_id" to e["id"].asLong, "lat" to center(e).lat.toString(), "lon" to center(e).lng.toString(),
                "name" to name(e), "display_name" to displayName(e), "category" to category, "type" to (osm.tag(e, category) ?: "yes")
            )
        }

    fun reverse(lat: Double, lon: Double): Map<String, Any> {
        val p = P(lat, lon)
        val e = named.minBy { osm.distance(it, p) }
        if (osm.distance(e, p) > 1000) return mapOf("error" to "Unable to geocode")
        return mapOf(
            "place_id" to e["id"].asLong, "lat" to center(e).lat.toString(), "lon" to center(e).lng.toString(),
            "name" to name(e), "display_name" to displayName(e)
        )
    }
}
