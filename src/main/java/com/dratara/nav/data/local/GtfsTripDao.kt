/*
 * Room bulk insert and per-feed delete for trips; inserting a row whose key already exists
 * replaces that row.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsTripDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(trips: List<GtfsTripEntity>)

    @Query("DELETE FROM gtfs_trips WHERE feedId = :feedId")
    suspend fun deleteByFeed(feedId: String)
}
