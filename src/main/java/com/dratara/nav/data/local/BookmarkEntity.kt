package com.dratara.nav.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved place; id is the Place id, so saving the same place again replaces it.
 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey val id: String,
    val name: String,
    val address: String,
    val lat: Double,
    val lng: Double,
    val createdAt: Long = System.currentTimeMillis()
)
