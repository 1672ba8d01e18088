/*
 * Declares the Room database over the transit tables, bookmarks and recent searches, and hands out
 * one shared instance per process. Each abstract accessor yields the DAO for one table, and
 * getInstance opens nav.db lazily under a lock.
 */
package com.dratara.nav.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        GtfsStopEntity::class, GtfsRouteEntity::class, GtfsTripEntity::class, GtfsStopTimeEntity::class,
        GtfsCalendarEntity::class, GtfsFeedEntity::class, BookmarkEntity::class, RecentSearchEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gtfsStopDao(): GtfsStopDao
    abstract fun gtfsRouteDao(): GtfsRouteDao
    abstract fun gtfsTripDao(): GtfsTripDao
    abstract fun gtfsStopTimeDao(): GtfsStopTimeDao
    abstract fun gtfsCalendarDao(): GtfsCalendarDao
    abstract fun gtfsFeedDao(): GtfsFeedDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun recentSearchDao(): RecentSearchDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * One database per process, opened on the first call.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            // This second check inside the lock lets a thread that waited on the lock return the
            // instance built by the first thread instead of opening a second database. The
            // application context keeps the database from holding on to an activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "nav.db")
                .build().also { instance = it }
        }
    }
}
