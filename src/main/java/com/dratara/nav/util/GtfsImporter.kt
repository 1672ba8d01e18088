/*
 * Downloads a GTFS zip over HTTP into the app cache directory, parses its stops, routes, trips,
 * stop_times and calendar CSV tables, and writes them to the local database under one freshly
 * generated feed id. downloadAndImport drives everything: it calls downloadZip once, then one
 * parse method per table, each of which rescans the zip through readCsvRows. Rows are split by
 * parseCsvLine, columns are located by header name with colIndex, and values are read with
 * fallbacks through getCol. The feed record is written only after all table rows are inserted, and
 * it carries the parsed counts.
 */
package com.dratara.nav.util

import android.content.Context
import com.dratara.nav.data.local.AppDatabase
import com.dratara.nav.data.local.GtfsCalendarEntity
import com.dratara.nav.data.local.GtfsFeedEntity
import com.dratara.nav.data.local.GtfsRouteEntity
import com.dratara.nav.data.local.GtfsStopEntity
import com.dratara.nav.data.local.GtfsStopTimeEntity
import com.dratara.nav.data.local.GtfsTripEntity
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class GtfsImporter(private val context: Context) {

    /**
     * One client per importer instance, reused by every downloadZip call made through it.
     */
    private val client = OkHttpClient.Builder().build()

    /**
     * Runs wholly on the IO dispatcher, so the blocking network, zip and database calls stay off
     * the caller's thread. Any exception thrown inside becomes Result.failure instead of
     * propagating. onProgress receives plain status strings between steps.
     */
    suspend fun downloadAndImport(
        url: String,
        regionName: String,
        regionLat: Double,
        regionLng: Double,
        onProgress: (String) -> Unit = {}
    ): Result<ImportResult> = withContext(Dispatchers.IO) {
        try {
            // A new random id per call, so importing the same URL twice yields two separate feeds
            // whose rows never share a feedId.
            val feedId = UUID.randomUUID().toString()
            onProgress("Downloading GTFS...")
            // A null comes back for a non-success HTTP status or a missing body; network
            // exceptions go to the catch below instead.
            val zipFile = downloadZip(url) ?: return@withContext Result.failure(Exception("Download failed"))

            onProgress("Parsing stops...")
            val db = AppDatabase.getInstance(context)
            val stopEntities = parseStops(zipFile, feedId)
            onProgress("Importing ${stopEntities.size} stops...")
            // Tables are inserted in dependency order, stops, routes, trips and then stop times,
            // each as one batch of the whole parsed list.
            db.gtfsStopDao().insertAll(stopEntities)

            val routeEntities = parseRoutes(zipFile, feedId)
            onProgress("Importing ${routeEntities.size} routes...")
            db.gtfsRouteDao().insertAll(routeEntities)

            val tripEntities = parseTrips(zipFile, feedId)
            onProgress("Importing ${tripEntities.size} trips...")
            db.gtfsTripDao().insertAll(tripEntities)

            val stopTimeEntities = parseStopTimes(zipFile, feedId)
            onProgress("Importing ${stopTimeEntities.size} stop times...")
            db.gtfsStopTimeDao().insertAll(stopTimeEntities)

            // calendar.txt may be absent, in which case the list is empty and no calendar insert
            // is issued.
            val calendars = parseCalendars(zipFile, feedId)
            if (calendars.isNotEmpty()) {
                db.gtfsCalendarDao().insertAll(calendars)
            }

            // Counts are sizes of the parsed lists, so rows dropped during parsing are not
            // counted; the stop-time count is returned to the caller but not stored here.
            val feedEntity = GtfsFeedEntity(
                id = feedId,
                name = regionName,
                sourceUrl = url,
                regionLat = regionLat,
                regionLng = regionLng,
                stopCount = stopEntities.size,
                routeCount = routeEntities.size,
                tripCount = tripEntities.size
            )
            db.gtfsFeedDao().insert(feedEntity)

            // The temporary zip is removed only on this success path.
            zipFile.delete()
            onProgress("Done!")
            Result.success(ImportResult(feedId, stopEntities.size, routeEntities.size, tripEntities.size, stopTimeEntities.size))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun downloadZip(url: String): File? {
        val request = Request.Builder().url(url).build()
        // execute() blocks until the response arrives, which is acceptable because the caller is
        // already on Dispatchers.IO.
        val response = client.newCall(request).execute()
        // Closing the response releases the connection before returning null.
        if (!response.isSuccessful) { response.close(); return null }
        val body = response.body ?: return null
        // A random name in cacheDir keeps concurrent downloads from overwriting each other's file.
        val tempFile = File(context.cacheDir, "gtfs_${UUID.randomUUID()}.zip")
        // Both streams are closed by use after the full body has been copied to disk.
        FileOutputStream(tempFile).use { out -> body.byteStream().use { it.copyTo(out) } }
        return tempFile
    }

    // Reads the named file from the zip, also when it sits inside a subfolder.
    private fun readCsvRows(zipFile: File, fileName: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 8192)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (entry.name == fileName || entry.name.endsWith("/$fileName")) {
                    BufferedReader(InputStreamReader(zis)).forEachLine { line ->
                        rows.add(parseCsvLine(line))
                    }
                    break
                }
                // Skips the remaining bytes of a non-matching entry before advancing.
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return rows
    }

    // Splits on commas outside of double quotes; quote characters are dropped.
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        for (ch in line) {
            when {
                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> { result.add(current.toString().trim()); current = StringBuilder() }
                else -> current.append(ch)
            }
        }
        result.add(current.toString().trim())
        return result
    }

    /**
     * The comparison ignores case and strips a leading U+FEFF byte-order mark, which would
     * otherwise stick to the first header name. The result is -1 when the column is absent.
     */
    private fun colIndex(header: List<String>, name: String): Int =
        header.indexOfFirst { it.removePrefix("\uFEFF").trim().lowercase() == name.lowercase() }

    /**
     * A -1 index and a row shorter than the header both fall back to the default.
     */
    private fun getCol(row: List<String>, idx: Int, default: String = ""): String =
        if (idx >= 0 && idx < row.size) row[idx] else default

    private fun parseStops(zipFile: File, feedId: String): List<GtfsStopEntity> {
        val rows = readCsvRows(zipFile, "stops.txt")
        // Fewer than two rows means no file or a header alone, so there is nothing to import.
        if (rows.size < 2) return emptyList()
        val hdr = rows[0]
        val idIdx = colIndex(hdr, "stop_id")
        val nameIdx = colIndex(hdr, "stop_name")
        val latIdx = colIndex(hdr, "stop_lat")
        val lonIdx = colIndex(hdr, "stop_lon")
        val codeIdx = colIndex(hdr, "stop_code")
        val zoneIdx = colIndex(hdr, "zone_id")
        return rows.drop(1).mapNotNull { row ->
            try {
                GtfsStopEntity(
                    stopId = getCol(row, idIdx),
                    stopName = getCol(row, nameIdx, "Unknown"),
                    stopLat = getCol(row, latIdx).toDouble(),
                    stopLon = getCol(row, lonIdx).toDouble(),
                    stopCode = getCol(row, codeIdx),
                    feedId = feedId,
                    zoneId = getCol(row, zoneIdx)
                )
            } catch (e: Exception) { null }
        }
    }

    private fun parseRoutes(zipFile: File, feedId: String): List<GtfsRouteEntity> {
        val rows = readCsvRows(zipFile, "routes.txt")
        if (rows.size < 2) return emptyList()
        val hdr = rows[0]
        val idIdx = colIndex(hdr, "route_id")
        val shortIdx = colIndex(hdr, "route_short_name")
        val longIdx = colIndex(hdr, "route_long_name")
        val typeIdx = colIndex(hdr, "route_type")
        val colorIdx = colIndex(hdr, "route_color")
        val textColorIdx = colIndex(hdr, "route_text_color")
        // Every row is kept. A missing or non-numeric route_type becomes 3 (bus in GTFS), and
        // empty colors become 000000 and FFFFFF.
        return rows.drop(1).map { row ->
            GtfsRouteEntity(
                routeId = getCol(row, idIdx),
                routeShortName = getCol(row, shortIdx),
                routeLongName = getCol(row, longIdx),
                routeType = getCol(row, typeIdx).toIntOrNull() ?: 3,
                routeColor = getCol(row, colorIdx).ifEmpty { "000000" },
                routeTextColor = getCol(row, textColorIdx).ifEmpty { "FFFFFF" },
                feedId = feedId
            )
        }
    }

    private fun parseTrips(zipFile: File, feedId: String): List<GtfsTripEntity> {
        val rows = readCsvRows(zipFile, "trips.txt")
        if (rows.size < 2) return emptyList()
        val hdr = rows[0]
        val idIdx = colIndex(hdr, "trip_id")
        val routeIdx = colIndex(hdr, "route_id")
        val serviceIdx = colIndex(hdr, "service_id")
        val headsignIdx = colIndex(hdr, "trip_headsign")
        val dirIdx = colIndex(hdr, "direction_id")
        // A missing or non-numeric direction_id becomes 0.
        return rows.drop(1).map { row ->
            GtfsTripEntity(
                tripId = getCol(row, idIdx),
                routeId = getCol(row, routeIdx),
                serviceId = getCol(row, serviceIdx),
                headsign = getCol(row, headsignIdx),
                directionId = getCol(row, dirIdx).toIntOrNull() ?: 0,
                feedId = feedId
            )
        }
    }

    private fun parseStopTimes(zipFile: File, feedId: String): List<GtfsStopTimeEntity> {
        val rows = readCsvRows(zipFile, "stop_times.txt")
        if (rows.size < 2) return emptyList()
        val hdr = rows[0]
        val tripIdx = colIndex(hdr, "trip_id")
        val stopIdx = colIndex(hdr, "stop_id")
        val arrIdx = colIndex(hdr, "arrival_time")
        val depIdx = colIndex(hdr, "departure_time")
        val seqIdx = colIndex(hdr, "stop_sequence")
        // Rows without an integer stop_sequence are skipped. Arrival and departure times are
        // stored as the raw strings from the file.
        return rows.drop(1).mapNotNull { row ->
            val seq = getCol(row, seqIdx).toIntOrNull() ?: return@mapNotNull null
            GtfsStopTimeEntity(
                tripId = getCol(row, tripIdx),
                stopId = getCol(row, stopIdx),
                arrivalTime = getCol(row, arrIdx),
                departureTime = getCol(row, depIdx),
                stopSequence = seq,
                feedId = feedId
            )
        }
    }

    private fun parseCalendars(zipFile: File, feedId: String): List<GtfsCalendarEntity> {
        val rows = readCsvRows(zipFile, "calendar.txt")
        if (rows.size < 2) return emptyList()
        val hdr = rows[0]
        val svcIdx = colIndex(hdr, "service_id")
        val startIdx = colIndex(hdr, "start_date")
        val endIdx = colIndex(hdr, "end_date")
        val monIdx = colIndex(hdr, "monday")
        val tueIdx = colIndex(hdr, "tuesday")
        val wedIdx = colIndex(hdr, "wednesday")
        val thuIdx = colIndex(hdr, "thursday")
        val friIdx = colIndex(hdr, "friday")
        val satIdx = colIndex(hdr, "saturday")
        val sunIdx = colIndex(hdr, "sunday")
        // Each weekday flag is parsed as an integer, and a missing or non-numeric value counts as
        // 0. Dates stay as the raw strings.
        return rows.drop(1).map { row ->
            GtfsCalendarEntity(
                serviceId = getCol(row, svcIdx),
                startDate = getCol(row, startIdx),
                endDate = getCol(row, endIdx),
                monday = getCol(row, monIdx).toIntOrNull() ?: 0,
                tuesday = getCol(row, tueIdx).toIntOrNull() ?: 0,
                wednesday = getCol(row, wedIdx).toIntOrNull() ?: 0,
                thursday = getCol(row, thuIdx).toIntOrNull() ?: 0,
                friday = getCol(row, friIdx).toIntOrNull() ?: 0,
                saturday = getCol(row, satIdx).toIntOrNull() ?: 0,
                sunday = getCol(row, sunIdx).toIntOrNull() ?: 0,
                feedId = feedId
            )
        }
    }

    /**
     * Holds the new feed id and the number of parsed entities handed to each table's insert.
     */
    data class ImportResult(
        val feedId: String,
        val stops: Int,
        val routes: Int,
        val trips: Int,
        val stopTimes: Int
    )
}
