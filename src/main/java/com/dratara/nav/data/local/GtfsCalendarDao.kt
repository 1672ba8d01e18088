/*
 * Stores a feed's service calendars in bulk and removes all calendar rows of one feed.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GtfsCalendarDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(calendars: List<GtfsCalendarEntity>)

    /**
     * Only rows of the given feed are deleted; another feed's rows with the same serviceId stay.
     */
    @Query("DELETE FROM gtfs_calendar WHERE feedId = :feedId")
    suspend fun deleteByFeed(feedId: String)
}
