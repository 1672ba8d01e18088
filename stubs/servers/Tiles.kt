// Stand-in for OpenFreeMap's "liberty" vector tiles and style (OfflineTileManager).
package stubs

import okio.Buffer

object Tiles {
    /** A tile body computed from z/x/y: the three numbers as protobuf varint fields 1, 2 and 3. */
    fun tile(zxy: List<Int>): Buffer = Buffer().apply {
        zxy.forEachIndexed { i, value ->
            writeByte((i + 1) shl 3)
            var v = value
            while (v >= 0x80) { writeByte(v and 0x7f or 0x80); v = v ushr 7 }
            writeByte(v)
        }
    }

    /** A style with one vector source whose tiles template is [tiles]. */
    fun style(tiles: String) = mapOf(
        "version" to 8,
        "name" to "Liberty",
        "sources" to mapOf("openmaptiles" to mapOf("type" to "vector", "tiles" to listOf(tiles), "minzoom" to 0, "maxzoom" to 14)),
        "layers" to listOf(
            mapOf("id" to "background", "type" to "background", "paint" to mapOf("background-color" to "#f2efe9")),
            mapOf("id" to "water", "type" to "fill", "source" to "openmaptiles", "source-layer" to "water", "paint" to mapOf("fill-color" to "#a0c8f0")),
            mapOf("id" to "roads", "type" to "line", "source" to "openmaptiles", "source-layer" to "transportation", "paint" to mapOf("line-color" to "#888888"))
        )
    )
}
