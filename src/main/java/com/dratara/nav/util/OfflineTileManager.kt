/*
 * Downloads vector map tiles for a latitude/longitude box into a folder named after the region,
 * lists the regions already on disk, and builds a local style file that points the map at those
 * tiles. downloadRegion writes a .metadata file and a z/x/y.pbf tree under the cache folder.
 * getRegions reads both of these back. getOfflineStyleUrl needs the region folder to exist already
 * and writes style.json beside the tiles. All three find their folders through getCacheDir, and
 * tile indices come from latLngToTile.
 */
package com.dratara.nav.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class OfflineTileManager(private val context: Context) {

    /**
     * One client serves both tile and style requests through blocking execute() calls, so
     * downloadRegion blocks its caller for the whole download.
     */
    private val client = OkHttpClient.Builder().build()
    private val tilesBase = EndpointStore(context).get(Endpoint.TILES)
    /**
     * Tiles are fetched from $baseUrl/z/x/y.pbf, and getOfflineStyleUrl searches the remote style
     * for this exact text, so the two must agree.
     */
    private val baseUrl = "${tilesBase}tiles/liberty"

    private fun getCacheDir(): File {
        // Falls back to internal storage when getExternalFilesDir returns null, for example when
        // external storage is unavailable.
        return File(context.getExternalFilesDir(null) ?: context.filesDir, "offline_tiles")
    }

    fun getRegions(): List<OfflineRegion> {
        val cacheDir = getCacheDir()
        if (!cacheDir.exists()) return emptyList()
        // listFiles returns null on an I/O error, which is treated as having no regions.
        val files = cacheDir.listFiles() ?: return emptyList()
        return files.filter { it.isDirectory }.mapNotNull { dir ->
            val name = dir.name
            val metadataFile = File(dir, ".metadata")
            if (!metadataFile.exists()) return@mapNotNull null
            // Each line is split at its first '=' only, so values may contain '='. A line without
            // '=' maps to an empty value, and a repeated key keeps its last value.
            val meta = metadataFile.readLines().associate {
                val parts = it.split("=", limit = 2)
                parts[0] to (parts.getOrElse(1) { "" })
            }
            // A missing or unparsable bound or zoom drops that region from the list rather than
            // failing the whole call.
            val minLat = meta["minLat"]?.toDoubleOrNull() ?: return@mapNotNull null
            val minLng = meta["minLng"]?.toDoubleOrNull() ?: return@mapNotNull null
            val maxLat = meta["maxLat"]?.toDoubleOrNull() ?: return@mapNotNull null
            val maxLng = meta["maxLng"]?.toDoubleOrNull() ?: return@mapNotNull null
            val minZoom = meta["minZoom"]?.toIntOrNull() ?: return@mapNotNull null
            val maxZoom = meta["maxZoom"]?.toIntOrNull() ?: return@mapNotNull null
            val totalTiles = countTilesInDir(dir)
            // The last two arguments both receive the tile count found on disk. The name comes
            // from the folder, not from the name= line.
            OfflineRegion(
                name,
                minLat,
                minLng,
                maxLat,
                maxLng,
                minZoom,
                maxZoom,
                totalTiles,
                totalTiles
            )
        }
    }

    private fun countTilesInDir(dir: File): Int {
        var count = 0
        // Walks every zoom subfolder. The .pbf suffix check leaves out style.json and .metadata.
        dir.walkTopDown().forEach {
            if (it.isFile && it.name.endsWith(".pbf")) count++
        }
        return count
    }

    fun downloadRegion(
        name: String,
        minLat: Double,
        minLng: Double,
        maxLat: Double,
        maxLng: Double,
        minZoom: Int = 10,
        maxZoom: Int = 16,
        onProgress: (downloaded: Int, total: Int) -> Unit
    ) {
        val regionDir = File(getCacheDir(), name)
        regionDir.mkdirs()

        var totalTiles = 0
        // Counts the tiles first so progress has a fixed total. Example: a box spanning x 300..302
        // and y 400..401 at one zoom adds 3*2 = 6 tiles. This loop uses the other diagonal than
        // the download loop, but the count is the same because only absolute differences are used.
        for (z in minZoom..maxZoom) {
            val (x1, y1) = latLngToTile(minLat, minLng, z)
            val (x2, y2) = latLngToTile(maxLat, maxLng, z)
            val n = (abs(x2 - x1) + 1) * (abs(y2 - y1) + 1)
            totalTiles += n
        }

        var downloaded = 0
        val metadataFile = File(regionDir, ".metadata")
        // Written before any tile, so an interrupted download still leaves a region that
        // getRegions can list. A repeat call overwrites it.
        metadataFile.writeText("name=$name\nminLat=$minLat\nminLng=$minLng\nmaxLat=$maxLat\nmaxLng=$maxLng\nminZoom=$minZoom\nmaxZoom=$maxZoom\n")

        for (z in minZoom..maxZoom) {
            // Tile y grows southward, so maxLat gives the smaller y. The minOf/maxOf calls below
            // accept either order.
            val (x1, y1) = latLngToTile(maxLat, minLng, z) // top-left
            val (x2, y2) = latLngToTile(minLat, maxLng, z) // bottom-right
            for (x in minOf(x1, x2)..maxOf(x1, x2)) {
                for (y in minOf(y1, y2)..maxOf(y1, y2)) {
                    val tileDir = File(regionDir, "$z/$x")
                    tileDir.mkdirs()
                    val tileFile = File(tileDir, "$y.pbf")
                    // Tiles already on disk are skipped, so a repeated call resumes the download
                    // instead of fetching everything again.
                    if (!tileFile.exists()) {
                        // Any network or write error deletes a partly written file, so a truncated
                        // tile is never counted as done.
                        try {
                            val request = Request.Builder().url("$baseUrl/$z/$x/$y.pbf").build()
                            val response = client.newCall(request).execute()
                            // A non-2xx reply leaves no file, so the tile goes uncounted. The
                            // response is closed to release its connection.
                            if (response.isSuccessful) {
                                response.body?.byteStream()?.use { input ->
                                    FileOutputStream(tileFile).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                            } else response.close()
                        } catch (_: Exception) { tileFile.delete() }
                    }
                    // Counts the tiles on disk, so downloaded ends below totalTiles when a fetch
                    // failed; calling again fetches the missing ones.
                    if (tileFile.exists()) downloaded++
                    onProgress(downloaded, totalTiles)
                }
            }
        }
    }

    fun deleteRegion(name: String) {
        val dir = File(getCacheDir(), name)
        // Removes the tiles, the metadata and style.json together.
        if (dir.exists()) dir.deleteRecursively()
    }

    /**
     * Runs on the IO dispatcher and returns null only when the region folder is missing. Otherwise
     * it returns a file: URI to style.json, which is built on the first call and reused after
     * that.
     */
    suspend fun getOfflineStyleUrl(name: String): String? = withContext(Dispatchers.IO) {
        val regionDir = File(getCacheDir(), name)
        if (!regionDir.exists()) return@withContext null

        val styleFile = File(regionDir, "style.json")
        if (styleFile.exists()) {
            return@withContext styleFile.toURI().toString()
        }

        // Download style and replace remote tile URL with local path
        try {
            val request = Request.Builder()
                .url("${tilesBase}styles/liberty")
                .build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw Exception("HTTP ${response.code}")
            }
            val remoteJson = response.body?.string() ?: throw Exception("empty response")
            // toURI ends an existing directory's URI with '/', so appending the template gives
            // file:/.../{z}/{x}/{y}.pbf, which matches the z/x/y.pbf layout on disk.
            val localTileUri = regionDir.toURI().toString() + "{z}/{x}/{y}.pbf"
            // First replaces the quoted full tile template, then a quoted bare base URL. A URL
            // written any other way still points at the server.
            val localJson = remoteJson
                .replace(
                    "\"$baseUrl/{z}/{x}/{y}.pbf\"",
                    "\"${localTileUri}\""
                )
                .replace(
                    "\"$baseUrl\"",
                    "\"${localTileUri}\""
                )
            styleFile.writeText(localJson)
        } catch (_: Exception) {
            // Fallback: minimal style pointing at local tiles
            val localTilePrefix = regionDir.toURI().toString()
            // Used for any failure, including an HTTP error or an empty body. It draws only five
            // basic layers, and its maxzoom of 16 matches downloadRegion's default maxZoom.
            val fallback = """
        {
            "version": 8,
            "name": "Offline $name",
            "sources": {
                "osm": {
                    "type": "vector",
                    "tiles": ["${localTilePrefix}{z}/{x}/{y}.pbf"],
                    "minzoom": 0,
                    "maxzoom": 16
                }
            },
            "layers": [
                {"id": "background", "type": "background", "paint": {"background-color": "#f8f4f0"}},
                {"id": "landuse", "type": "fill", "source": "osm", "source-layer": "landuse", "paint": {"fill-color": "#e0e0e0"}},
                {"id": "water", "type": "fill", "source": "osm", "source-layer": "water", "paint": {"fill-color": "#a0c8f0"}},
                {"id": "roads", "type": "line", "source": "osm", "source-layer": "transportation", "paint": {"line-color": "#888", "line-width": 2}},
                {"id": "buildings", "type": "fill", "source": "osm", "source-layer": "building", "paint": {"fill-color": "#ddd", "fill-opacity": 0.5}}
            ]
        }
        """.trimIndent()
            styleFile.writeText(fallback)
        }

        return@withContext styleFile.toURI().toString()
    }

    companion object {
        /**
         * Web Mercator tile index. Example: lat 0, lng 0, zoom 1 gives n=2, x=(180/360)*2=1,
         * y=(1-ln(1)/π)/2*2=1, so the result is (1,1). Clamping to 0..n-1 maps lng 180, or
         * latitudes beyond the projection's range, to edge tiles.
         */
        fun latLngToTile(lat: Double, lng: Double, zoom: Int): Pair<Int, Int> {
            val n = 2.0.pow(zoom)
            val x = ((lng + 180.0) / 360.0 * n).toInt()
            val latRad = Math.toRadians(lat)
            val y = ((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * n).toInt()
            return Pair(x.coerceIn(0, (n - 1).toInt()), y.coerceIn(0, (n - 1).toInt()))
        }
    }

    data class TileCoord(val z: Int, val x: Int, val y: Int)
}
