/*
 * Wraps Overpass queries for OpenStreetMap data: fuel stations, amenity POIs, road speed limits,
 * EV chargers, low-emission zones, speed cameras, transit stops and road hazards. Each public
 * suspend method builds an Overpass QL query from the caller's latitude, longitude and radius in
 * metres. It sends the query through the one shared Retrofit api on Dispatchers.IO, reads the
 * top-level "elements" array and maps each element to a model object. An outer try/catch turns any
 * error into Result.failure. Five methods also drop single malformed elements through an inner
 * catch that returns null. The calls share no state besides api, so they can run in any order.
 */
package com.dratara.nav.data.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratara.nav.model.FuelPrice
import com.dratara.nav.model.Place
import com.dratara.nav.model.RestrictionType
import com.dratara.nav.model.RestrictionZone
import com.dratara.nav.model.TransitStop
import com.dratara.nav.model.TransitStopType
import com.dratara.nav.model.Warning
import com.dratara.nav.model.WarningSeverity
import com.dratara.nav.model.WarningType
import com.dratara.nav.util.Endpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Overpass API client for OpenStreetMap POI queries.
 * Covers POI search, speed limit lookup, EV charging, and restriction zones.
 */
class OverpassClient(baseUrl: String = Endpoint.OVERPASS.defaultUrl) {

    /**
     * All queries go through this one Retrofit instance against the Overpass endpoint at baseUrl,
     * parsed with Gson.
     */
    private val api: OverpassApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(OverpassApi::class.java)

    /**
     * Fetch gas stations near a location.
     */
    suspend fun getGasStations(
        lat: Double, lng: Double, radius: Int = 5000
    ): Result<List<FuelPrice>> = withContext(Dispatchers.IO) {
        // There is no per-element catch here, so a single element lacking id, lat or lon throws
        // and fails the whole call.
        try {
            // Overpass's around filter takes the radius in metres, so the default searches 5 km
            // around the point.
            val query = """
                [out:json];
                node["amenity"="fuel"](around:$radius,$lat,$lng);
                out body;
            """.trimIndent()
            val response = api.query(query)
            // A response without an "elements" array is treated as "nothing found", not as an
            // error.
            val elements = response.getAsJsonArray("elements")
                ?: return@withContext Result.success(emptyList())
            val stations = elements.map { el ->
                val obj = el.asJsonObject
                // An untagged node gets an empty tag object, so its name falls back to "Unnamed
                // station" instead of the node being dropped.
                val tags = obj.getAsJsonObject("tags") ?: JsonObject()
                // No price data is read from the response, and every entry carries fuelType
                // "regular", price 0.0 and isVerified false.
                FuelPrice(
                    id = obj.get("id").asString,
                    lat = obj.get("lat").asDouble,
                    lng = obj.get("lon").asDouble,
                    stationName = tags.get("name")?.asString ?: "Unnamed station",
                    fuelType = "regular",
                    price = 0.0,
                    isVerified = false
                )
            }
            Result.success(stations)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Fetch POIs by category.
     */
    suspend fun getPOIs(
        lat: Double, lng: Double, radius: Int = 3000,
        types: List<String>
    ): Result<List<JsonObject>> = withContext(Dispatchers.IO) {
        // The elements are returned as raw JsonObjects, so callers read the id, coordinates and
        // tags themselves.
        try {
            // Regex alternation of amenity values, e.g. fuel|parking
            val typeList = types.joinToString("|")
            val query = """
                [out:json];
                node["amenity"~"$typeList"](around:$radius,$lat,$lng);
                out body;
            """.trimIndent()
            val response = api.query(query)
            // A missing "elements" array gives an empty successful list.
            val elements = response.getAsJsonArray("elements")?.map { it.asJsonObject } ?: emptyList()
            Result.success(elements)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get speed limit for the road segment at given coordinates.
     */
    suspend fun getSpeedLimit(lat: Double, lng: Double): Result<Int?> = withContext(Dispatchers.IO) {
        try {
            // Only ways with a maxspeed tag within 20 m are matched, and "out tags 1" returns the
            // tags of at most one of them, so the first way Overpass lists decides the result.
            val query = """
                [out:json];
                way(around:20,$lat,$lng)[maxspeed];
                out tags 1;
            """.trimIndent()
            val response = api.query(query)
            val elements = response.getAsJsonArray("elements")
            // This method never returns success(null). No match, no tags, no maxspeed and an
            // unparseable value all come back as failures.
            if (elements == null || elements.size() == 0) return@withContext Result.failure(Exception("No speed limit data"))

            val tags = elements.get(0).asJsonObject.getAsJsonObject("tags") ?: return@withContext Result.failure(Exception("No tags"))
            val maxspeed = tags.get("maxspeed")?.asString ?: return@withContext Result.failure(Exception("No maxspeed"))

            // Parse "50 km/h", "30 mph", "50", etc.
            val numStr = maxspeed.replace(" km/h", "").replace(" mph", "").trim()
            val numVal = numStr.toIntOrNull() ?: return@withContext Result.failure(Exception("Unparseable: $maxspeed"))
            // The unit is checked on the original string, so a bare number is taken as km/h. For
            // example, "30 mph" gives 30 × 1.609 = 48.27, which is truncated to 48, while "50"
            // stays 50.
            val kmh = if (maxspeed.contains("mph")) (numVal * 1.609).toInt() else numVal
            Result.success(kmh)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get EV charging stations near a location.
     */
    suspend fun getEVChargingStations(
        lat: Double, lng: Double, radius: Int = 10000
    ): Result<List<Place>> = withContext(Dispatchers.IO) {
        try {
            val query = """
                [out:json];
                node["amenity"="charging_station"](around:$radius,$lat,$lng);
                out body;
            """.trimIndent()
            val response = api.query(query)
            // An absent "elements" array yields an empty success, the same as in the other list
            // methods.
            val elements = response.getAsJsonArray("elements") ?: return@withContext Result.success(emptyList())
            val stations = elements.mapNotNull { el ->
                try {
                    val obj = el.asJsonObject
                    // Nodes without tags are skipped here, unlike getGasStations, which keeps them
                    // under a default name.
                    val tags = obj.getAsJsonObject("tags") ?: return@mapNotNull null
                    // The "ev_" id prefix keeps these ids apart from the "cam_" Places built by
                    // getSpeedCameras. The address prefers the operator, then the street, and
                    // falls back to an empty string.
                    Place(
                        id = "ev_${obj.get("id").asString}",
                        name = tags.get("name")?.asString ?: "EV Charging Station",
                        address = tags.get("operator")?.asString ?: tags.get("addr:street")?.asString ?: "",
                        lat = obj.get("lat").asDouble, lng = obj.get("lon").asDouble,
                        category = "ev_charging"
                    )
                } catch (_: Exception) { null }
            }
            Result.success(stations)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get low-emission zones and congestion charge zones near coordinates.
     */
    suspend fun getRestrictionZones(
        lat: Double, lng: Double, radius: Int = 50000
    ): Result<List<RestrictionZone>> = withContext(Dispatchers.IO) {
        try {
            // "out body geom" prints each relation with its member geometry inline. The ">"
            // recursion then adds the member ways and nodes, and "out skel" emits them as separate
            // elements.
            val query = """
                [out:json];
                relation["boundary"="low_emission_zone"](around:$radius,$lat,$lng);
                out body geom;
                >;
                out skel;
            """.trimIndent()
            val response = api.query(query)
            val elements = response.getAsJsonArray("elements") ?: return@withContext Result.success(emptyList())
            val zones = elements.mapNotNull { el ->
                try {
                    val obj = el.asJsonObject
                    // This drops the way and node elements added by the recursion, so only
                    // relations become zones.
                    if (obj.get("type")?.asString != "relation") return@mapNotNull null
                    val tags = obj.getAsJsonObject("tags") ?: return@mapNotNull null
                    val zoneId = obj.get("id").asString
                    // The English name tag is preferred over the local name.
                    val name = tags.get("name:en")?.asString ?: tags.get("name")?.asString ?: "Low Emission Zone"
                    // The motor_vehicle condition is preferred over the general vehicle condition,
                    // and an empty string means neither is present.
                    val conditional = tags.get("motor_vehicle:conditional")?.asString ?: tags.get("vehicle:conditional")?.asString ?: ""
                    val description = tags.get("description")?.asString ?: ""
                    val emissionClass = tags.get("restriction:vehicle:emission_class")?.asString
                    // A vehicle class counts as exempt only when its tag is exactly "yes". Any
                    // other value, or no tag, leaves it out.
                    val exemptions = listOfNotNull(
                        if (tags.get("electric")?.asString == "yes") "electric" else null,
                        if (tags.get("hybrid")?.asString == "yes") "hybrid" else null,
                        if (tags.get("motorcycle")?.asString == "yes") "motorcycle" else null,
                        if (tags.get("taxi")?.asString == "yes") "taxi" else null,
                        if (tags.get("bus")?.asString == "yes") "bus" else null,
                        if (tags.get("emergency")?.asString == "yes") "emergency" else null
                    )

                    // Determine restriction type
                    val type = when {
                        // The order of these branches decides the type when several match. A word
                        // match in the description beats an emission class, which beats a
                        // "destination" condition. Anything else falls back to congestion charge.
                        // "odd" or "even" must stand as a whole word, so "events" doesn't count.
                        Regex("\\b(odd|even)\\b", RegexOption.IGNORE_CASE).containsMatchIn(description) -> RestrictionType.ODD_EVEN
                        emissionClass != null -> RestrictionType.EMISSION_CLASS
                        conditional.contains("destination", true) -> RestrictionType.PERMIT_ONLY
                        else -> RestrictionType.CONGESTION_CHARGE
                    }

                    // Parse polygon geometry from members
                    val polygon = mutableListOf<List<Double>>()
                    // Only "outer" members with an inline geometry array are read, and inner
                    // members are ignored. Points from every outer way are appended in member
                    // order into one flat list of [lat, lon] pairs.
                    obj.getAsJsonArray("members")?.let { members ->
                        for (m in members) {
                            if (m !is JsonObject) continue
                            if (m.get("role")?.asString == "outer") {
                                val geom = m.get("geometry")
                                if (geom is JsonArray) {
                                    for (pt in geom) {
                                        if (pt is JsonObject) {
                                            // A point missing lat or lon is skipped, and the rest
                                            // of that way is still read.
                                            val ptLat = pt.get("lat")?.asDouble ?: continue
                                            val ptLon = pt.get("lon")?.asDouble ?: continue
                                            polygon.add(listOf(ptLat, ptLon))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Fewer than three points cannot enclose an area, so the zone is dropped
                    // rather than returned with a degenerate shape.
                    if (polygon.size < 3) return@mapNotNull null

                    // The summary uses the conditional text when it is non-blank, and otherwise
                    // the first 100 characters of the description. activeHours and conditional
                    // both receive the same conditional string.
                    RestrictionZone(
                        id = "lez_$zoneId",
                        name = name,
                        type = type,
                        ruleSummary = if (conditional.isNotBlank()) conditional else description.take(100),
                        polygon = polygon,
                        activeHours = conditional,
                        requiredEmissionClass = emissionClass,
                        conditional = conditional,
                        exemptions = exemptions
                    )
                } catch (_: Exception) { null }
            }
            Result.success(zones)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Get speed cameras near a location.
     */
    suspend fun getSpeedCameras(
        lat: Double, lng: Double, radius: Int = 3000
    ): Result<List<Place>> = withContext(Dispatchers.IO) {
        try {
            val query = """
                [out:json];
                node["highway"="speed_camera"](around:$radius,$lat,$lng);
                out body;
            """.trimIndent()
            val response = api.query(query)
            // As elsewhere, a missing "elements" array gives an empty success.
            val elements = response.getAsJsonArray("elements") ?: return@withContext Result.success(emptyList())
            val cameras = elements.mapNotNull { el ->
                try {
                    val obj = el.asJsonObject
                    val tags = obj.getAsJsonObject("tags") ?: return@mapNotNull null
                    // The name falls back from name to source_ref to "Speed Camera", and the
                    // address is always empty.
                    Place(
                        id = "cam_${obj.get("id").asString}",
                        name = tags.get("name")?.asString ?: tags.get("source_ref")?.asString ?: "Speed Camera",
                        address = "",
                        lat = obj.get("lat").asDouble, lng = obj.get("lon").asDouble,
                        category = "speed_camera"
                    )
                } catch (_: Exception) { null }
            }
            Result.success(cameras)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Fetch public transit stops near a location.
     * Includes: bus stops, train/metro stations, tram stops, light rail, shared taxi.
     */
    suspend fun getTransitStops(
        lat: Double, lng: Double, radius: Int = 2000
    ): Result<List<TransitStop>> = withContext(Dispatchers.IO) {
        try {
            // Every stop type's osmTag is split at "=" into key and value, giving one exact
            // key=value node statement per type in the union. Railway stations are also added by
            // the last statement in the union.
            val stopTypeStatements = TransitStopType.entries.joinToString(" ") { t -> t.osmTag.split("=").let { (k, v) -> "node[\"$k\"=\"$v\"](around:$radius,$lat,$lng);" } }
            // The parentheses form a union, so a node matched by several statements appears once
            // in the output set.
            val query = """
                [out:json];
                ($stopTypeStatements
                 node["railway"="station"](around:$radius,$lat,$lng););
                out body;
            """.trimIndent()
            val response = api.query(query)
            val elements = response.getAsJsonArray("elements") ?: return@withContext Result.success(emptyList())
            val stops = elements.mapNotNull { el ->
                try {
                    val obj = el.asJsonObject
                    val tags = obj.getAsJsonObject("tags") ?: return@mapNotNull null
                    // Stops without a name tag are dropped.
                    val name = tags.get("name")?.asString ?: return@mapNotNull null

                    val railwayType = tags.get("railway")?.asString
                    // Railway tags are checked before amenity tags, and an untagged kind defaults
                    // to a bus stop. A subway node, or a station with either "station=subway" or
                    // "subway=yes", counts as subway.
                    val type = when {
                        railwayType == "station" -> {
                            if (tags.get("station")?.asString == "subway" || tags.get("subway")?.asString == "yes")
                                TransitStopType.SUBWAY else TransitStopType.TRAIN_STATION
                        }
                        railwayType == "subway" -> TransitStopType.SUBWAY
                        railwayType == "tram_stop" -> TransitStopType.TRAM_STOP
                        railwayType == "light_rail" -> TransitStopType.LIGHT_RAIL
                        // The amenity values are only consulted when no railway value matched
                        // above.
                        tags.get("amenity")?.asString == "ferry_terminal" -> TransitStopType.FERRY
                        tags.get("amenity")?.asString == "bus_station" -> TransitStopType.BUS_STATION
                        tags.get("amenity")?.asString == "shared_taxi" -> TransitStopType.SHARED_TAXI
                        else -> TransitStopType.BUS_STOP
                    }

                    // The routes tag is split on ";", trimmed, and blank entries are removed. For
                    // example, "12; 34;;" gives ["12", "34"].
                    val routes = tags.get("routes")?.asString?.split(";")?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()

                    // The "ts_" prefix plus the OSM node id gives the stop id.
                    TransitStop(
                        id = "ts_${obj.get("id").asString}",
                        name = name,
                        lat = obj.get("lat").asDouble,
                        lng = obj.get("lon").asDouble,
                        type = type,
                        lines = routes,
                        operator = tags.get("operator")?.asString ?: ""
                    )
                } catch (_: Exception) { null }
            }
            Result.success(stops)
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Query OSM Overpass API for traffic hazards in a radius.
     * Returns Warnings for: traffic signals, crossings, speed calming, stop signs, hazard nodes.
     */
    suspend fun getOSMHazards(
        lat: Double, lng: Double, radius: Int = 5000
    ): Result<List<Warning>> = withContext(Dispatchers.IO) {
        try {
            // The union collects signals, crossings, speed bumps, stop signs and nodes with any
            // hazard value.
            val query = """
                [out:json];
                (
                  node["highway"="traffic_signals"](around:$radius,$lat,$lng);
                  node["highway"="crossing"](around:$radius,$lat,$lng);
                  node["highway"="speed_bump"](around:$radius,$lat,$lng);
                  node["highway"="stop"](around:$radius,$lat,$lng);
                  node["hazard"](around:$radius,$lat,$lng);
                );
                out body;
            """.trimIndent()
            val response = api.query(query)
            val elements = response.getAsJsonArray("elements")
            // An empty or missing result is a successful empty list here, not a failure as in
            // getSpeedLimit.
            if (elements == null || elements.size() == 0) return@withContext Result.success(emptyList())

            val warnings = elements.mapNotNull { el ->
                try {
                    val obj = el.asJsonObject
                    val tags = obj.getAsJsonObject("tags") ?: return@mapNotNull null
                    // The highway value wins over the hazard value. For example, a node tagged
                    // only hazard=animal_crossing yields "animal_crossing", and the else branch
                    // below turns that into "Traffic hazard: animal_crossing".
                    val hw = tags.get("highway")?.asString ?: tags.get("hazard")?.asString ?: "hazard"
                    val objLat = obj.get("lat").asDouble
                    val objLng = obj.get("lon").asDouble

                    // Any highway or hazard value not listed falls into the OSM_HAZARD branch,
                    // with the raw value shown in the message.
                    val (type, message) = when (hw) {
                        "traffic_signals" -> WarningType.TRAFFIC_SIGNAL to "Traffic signal ahead"
                        "crossing" -> WarningType.CROSSWALK to "Crosswalk ahead"
                        "speed_bump" -> WarningType.TRAFFIC_CALMING to "Speed bump ahead"
                        "stop" -> WarningType.STOP_SIGN to "Stop sign ahead"
                        else -> WarningType.OSM_HAZARD to "Traffic hazard: $hw"
                    }

                    // Stop signs rank CRITICAL, crosswalks and speed bumps rank CAUTION, and
                    // signals and all other hazards rank WARNING. Warning stores the enum's level
                    // value, not the enum itself.
                    val severity = when (type) {
                        WarningType.TRAFFIC_SIGNAL -> WarningSeverity.WARNING
                        WarningType.STOP_SIGN -> WarningSeverity.CRITICAL
                        WarningType.SPEED_BUMP, WarningType.TRAFFIC_CALMING -> WarningSeverity.CAUTION
                        WarningType.CROSSWALK -> WarningSeverity.CAUTION
                        else -> WarningSeverity.WARNING
                    }

                    // The timestamp is the time of the fetch, not of the OSM data, and isSimulated
                    // false marks the warning as coming from map data. The "osm_" id prefix comes
                    // from the node id.
                    Warning(
                        id = "osm_${obj.get("id").asString}",
                        type = type,
                        severity = severity.level,
                        lat = objLat,
                        lng = objLng,
                        message = message,
                        timestamp = System.currentTimeMillis(),
                        isSimulated = false
                    )
                } catch (_: Exception) { null }
            }
            Result.success(warnings)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
