/*
 * Room access to downloaded feeds: add or replace one, list them, or delete one by id.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsFeedDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(feed: GtfsFeedEntity)

    /**
     * Newest download first.
     */
    @Query("SELECT * FROM gtfs_feeds ORDER BY downloadedAt DESC")
    suspend fun getAll(): List<GtfsFeedEntity>

    /**
     * Deletes only the feed row. No table has a foreign key, so the feed's stops, trips and
     * calendars stay until their own deleteByFeed calls run.
     */
    @Query("DELETE FROM gtfs_feeds WHERE id = :feedId")
    suspend fun delete(feedId: String)
}
