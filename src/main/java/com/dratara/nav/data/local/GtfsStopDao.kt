/*
 * Room queries over the stops table for one feed: bulk insert, full listing, a latitude/longitude
 * rectangle filter, lookup by id and deletion.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsStopDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(stops: List<GtfsStopEntity>)

    @Query("SELECT * FROM gtfs_stops WHERE feedId = :feedId")
    suspend fun getAll(feedId: String): List<GtfsStopEntity>

    /**
     * BETWEEN is inclusive at both ends and needs min ≤ max, so a box with lngMin greater than
     * lngMax, as across the antimeridian, returns nothing.
     */
    @Query("SELECT * FROM gtfs_stops WHERE feedId = :feedId AND stop_lat BETWEEN :latMin AND :latMax AND stop_lon BETWEEN :lngMin AND :lngMax")
    suspend fun getInBoundingBox(
        feedId: String,
        latMin: Double,
        latMax: Double,
        lngMin: Double,
        lngMax: Double
    ): List<GtfsStopEntity>

    /**
     * Returns null when no row matches; the composite key allows at most one match anyway.
     */
    @Query("SELECT * FROM gtfs_stops WHERE stopId = :stopId AND feedId = :feedId LIMIT 1")
    suspend fun getById(stopId: String, feedId: String): GtfsStopEntity?

    @Query("DELETE FROM gtfs_stops WHERE feedId = :feedId")
    suspend fun deleteByFeed(feedId: String)
}
