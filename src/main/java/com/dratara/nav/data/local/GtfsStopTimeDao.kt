/*
 * Room queries over stop times; the main one lists upcoming departures at a stop by joining trips
 * and routes.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsStopTimeDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(stopTimes: List<GtfsStopTimeEntity>)

    /**
     * Times compare and sort as text, which matches clock order only for zero-padded HH:MM:SS,
     * e.g. "09:05:00" before "10:00:00"; the LEFT JOIN keeps departures that have no passage-time
     * row, leaving exceptionType null.
     */
    @Query("""
        SELECT t.routeId, r.routeShortName, r.routeLongName, st.departureTime AS departureTime,
               t.tripHeadsign, pt.exceptionType
        FROM gtfs_stop_times st
        INNER JOIN gtfs_trips t ON st.tripId = t.tripId AND st.feedId = t.feedId
        INNER JOIN gtfs_routes r ON t.routeId = r.routeId AND t.feedId = r.feedId
        LEFT JOIN gtfs_passage_times pt ON pt.stopTimeId = st.tripId AND pt.feedId = st.feedId AND pt.stopId = st.stopId
        WHERE st.stopId = :stopId
          AND st.feedId = :feedId
          AND st.departureTime >= :today
          AND t.dayOfWeek = :dayOfWeek
        ORDER BY st.departureTime ASC
        LIMIT :limit
    """)
    /**
     * Returns at most limit rows, twenty by default, earliest departure first.
     */
    suspend fun getNextDepartures(
        stopId: String,
        feedId: String,
        today: String,
        dayOfWeek: Int,
        limit: Int = 20
    ): List<DepartureRow>

    @Query("DELETE FROM gtfs_stop_times WHERE feedId = :feedId")
    suspend fun deleteByFeed(feedId: String)
}
