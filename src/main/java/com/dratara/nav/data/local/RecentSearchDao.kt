/*
 * Room access to recent place searches: read the latest few or record one.
 */
package com.dratara.nav.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecentSearchDao {

    /**
     * The latest limit searches, newest first.
     */
    @Query("SELECT * FROM recent_searches ORDER BY searchedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 10): List<RecentSearchEntity>

    /**
     * REPLACE on the id refreshes searchedAt for a place searched again, which moves it to the
     * front of getRecent.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(search: RecentSearchEntity)
}
