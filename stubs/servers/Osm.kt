// Stand-in for the Overpass API's "interpreter" (OverpassClient): evaluates the part of Overpass
// QL that OverpassClient writes over stubs/data/osm.json, the OSM data the other stand-ins also read.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The OSM data file, in Overpass's own JSON element form.
 */
class Osm(text: String) {
    val elements: List<JsonObject> =
        JsonParser.parseString(text).asJsonObject.getAsJsonArray("elements").map { it.asJsonObject }
    private val byKey = elements.associateBy { "${type(it)}/${it["id"].asLong}" }

    fun get(type: String, id: Long): JsonObject? = byKey["$type/$id"]
    fun type(e: JsonObject): String = e["type"].asString
    fun tag(e: JsonObject, key: String): String? = e.getAsJsonObject("tags")?.get(key)?.asString
    fun point(nodeId: Long): P = get("node", nodeId)!!.let { P(it["lat"].asDouble, it["lon"].asDouble) }
    fun nodeIds(way: JsonObject): List<Long> = way.getAsJsonArray("nodes").map { it.asLong }
    fun members(rel: JsonObject): List<JsonObject> =
        rel.getAsJsonArray("members").mapNotNull { m -> m.asJsonObject.let { get(it["type"].asString, it["ref"].asLong) } }

    /** Distance in metres from p to the element: to a node, to a way's segments, to a relation's members. */
    fun distance(e: JsonObject, p: P): Double = when (type(e)) {
        "node" -> dist(p, P(e["lat"].asDouble, e["lon"].asDouble))
        "way" -> nodeIds(e).map(::point).let { pts -> if (pts.size == 1) dist(p, pts[0]) else pts.zipWithNext { a, b -> segDist(p, a, b) }.min() }
        else -> members(e).minOfOrNull { distance(it, p) } ?: Double.MAX_VALUE
    }
}

/**
 * Runs a query: settings ([out:json]), statements node|way|relation with ["k"="v"], ["k"~"re"],
 * ["k"] / [k] and (around:r,lat,lng) filters, unions ( ...; ...; ), ">" (recurse down) and
 * out [body|tags|skel] [geom] [count].
 */
class Overpass(private val osm: Osm) {
    private val tokenRe = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|[\\w.+-]+|\\S")

    fun run(query: String): Map<String, Any> {
        val t = tokenRe.findAll(query).map { it.value }.toList()
        fun next(token: String, from: Int) = (from until t.size).firstOrNull { t[it] == token } ?: t.size
        var set = emptyList<JsonObject>()
        val out = mutableListOf<JsonObject>()
        var i = 0
        while (i < t.size) {
            when (t[i]) {
                ";" -> i++
                "[" -> i = next("]", i) + 1
                ">" -> { set = down(set); i++ }
                "(" -> {
                    val union = LinkedHashSet<JsonObject>()
                    i++
                    while (t[i] != ")") if (t[i] == ";") i++ else statement(t, i).let { (found, next) -> union += found; i = next }
                    set = union.toList(); i++
                }
                "out" -> {
                    val end = next(";", i)
                    out += print(set, t.subList(i + 1, end)); i = end
                }
                else -> statement(t, i).let { (found, next) -> set = found; i = next }
            }
        }
        // Overpass also sends generator and osm3s fields and answers in XML unless [out:json] is
        // set; this stub always answers JSON with just version and elements, and skips every
        // bracketed setting, such as a global bbox, unread.
        return mapOf("version" to 0.6, "elements" to out)
    }

    private fun unquote(s: String) = if (s.startsWith("\"")) s.substring(1, s.length - 1).replace("\\\"", "\"") else s

    private fun statement(t: List<String>, start: Int): Pair<List<JsonObject>, Int> {
        var found = osm.elements.filter { osm.type(it) == t[start] }
        var i = start + 1
        while (i < t.size && (t[i] == "[" || t[i] == "(")) {
            if (t[i] == "(") { // (around:r,lat,lng)
                val r = t[i + 3].toDouble(); val p = P(t[i + 5].toDouble(), t[i + 7].toDouble())
                found = found.filter { osm.distance(it, p) <= r }
                i += 9
            } else if (t[i + 2] == "]") {
                val key = unquote(t[i + 1])
                found = found.filter { osm.tag(it, key) != null }
                i += 3
            } else {
                val key = unquote(t[i + 1]); val op = t[i + 2]; val value = unquote(t[i + 3])
                found = found.filter { e -> osm.tag(e, key)?.let { if (op == "~") Regex(value).containsMatchIn(it) else it == value } ?: false }
                i += 5
            }
        }
        return found to i
    }

    private fun down(set: List<JsonObject>): List<JsonObject> {
        val res = LinkedHashSet<JsonObject>()
        for (e in set) {
            val ways = if (osm.type(e) == "relation") osm.members(e).also { res += it } else listOf(e)
            ways.filter { osm.type(it) == "way" }.forEach { w -> osm.nodeIds(w).mapNotNullTo(res) { osm.get("node", it) } }
        }
        return res.toList()
    }

    private fun geometry(way: JsonObject) = JsonArray().apply {
        osm.nodeIds(way).map(osm::point).forEach { p -> add(JsonObject().apply { addProperty("lat", p.lat); addProperty("lon", p.lng) }) }
    }

    private fun print(set: List<JsonObject>, words: List<String>): List<JsonObject> {
        // Words other than a number, tags, skel and geom are ignored: out count prints the
        // elements instead of Overpass's single count element, and geom adds no bounds.
        val limit = words.firstNotNullOfOrNull { it.toIntOrNull() } ?: Int.MAX_VALUE
        val geom = "geom" in words
        return set.take(limit).map { e ->
            val o = JsonObject()
            o.add("type", e["type"]); o.add("id", e["id"])
            if ("tags" !in words) when (osm.type(e)) {
                "node" -> { o.add("lat", e["lat"]); o.add("lon", e["lon"]) }
                "way" -> { o.add("nodes", e["nodes"]); if (geom) o.add("geometry", geometry(e)) }
                else -> o.add("members", JsonArray().apply {
                    for (m in e.getAsJsonArray("members")) add(m.asJsonObject.deepCopy().apply {
                        val el = osm.get(this["type"].asString, this["ref"].asLong)
                        if (geom && el != null) {
                            if (osm.type(el) == "way") add("geometry", geometry(el)) else { add("lat", el["lat"]); add("lon", el["lon"]) }
                        }
                    })
                })
            }
            if ("skel" !in words && e.has("tags")) o.add("tags", e["tags"])
            o
        }
    }
}
