/*
 * Room queries over the routes table, each scoped to one feed id, for bulk insert, listing,
 * finding the routes that serve a stop, and clearing a feed.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsRouteDao {

    /**
     * Overwrites a row with the same routeId and feedId pair, so reimporting a feed does not fail
     * on existing routes.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(routes: List<GtfsRouteEntity>)

    @Query("SELECT * FROM gtfs_routes WHERE feedId = :feedId")
    suspend fun getAll(feedId: String): List<GtfsRouteEntity>

    /**
     * Joins route to trip to stop time; DISTINCT collapses the many stop times a route has at this
     * stop into one row per route.
     */
    @Query("""
        SELECT DISTINCT r.* FROM gtfs_routes r
        INNER JOIN gtfs_trips t ON t.routeId = r.routeId AND t.feedId = r.feedId
        INNER JOIN gtfs_stop_times st ON st.tripId = t.tripId AND st.feedId = t.feedId
        WHERE st.stopId = :stopId AND r.feedId = :feedId
    """)
    suspend fun getRoutesForStop(stopId: String, feedId: String): List<GtfsRouteEntity>

    @Query("DELETE FROM gtfs_routes WHERE feedId = :feedId")
    suspend fun deleteByFeed(feedId: String)
}
