package com.dratara.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A place the user searched for; id is the Place id, so searching it again moves it to the top.
 */
@Entity(tableName = "recent_searches")
data class RecentSearchEntity(
    @PrimaryKey val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val searchedAt: Long = System.currentTimeMillis()
)
