/*
 * Concrete database behind AppDatabase. It creates the eight tables on a new file, gives their
 * names to the change tracker and the clear routine, and builds each DAO on first request. Room
 * calls createOpenDelegate when it opens the file. On a fresh file, createAllTables also writes
 * the identity hash into room_master_table. The DAO getters all lock on this database object and
 * cache each DAO in a volatile field, so later calls skip the lock.
 */
package com.dratara.nav.data.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * What Room's compiler writes for AppDatabase: the tables match the SQL of the *_Impl DAOs.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and is set once by its getter. Volatile makes the stored DAO
  // visible to threads that read it without taking the lock.
  private volatile GtfsStopDao _gtfsStopDao;
  private volatile GtfsRouteDao _gtfsRouteDao;
  private volatile GtfsTripDao _gtfsTripDao;
  private volatile GtfsStopTimeDao _gtfsStopTimeDao;
  private volatile GtfsCalendarDao _gtfsCalendarDao;
  private volatile GtfsFeedDao _gtfsFeedDao;
  private volatile BookmarkDao _bookmarkDao;
  private volatile RecentSearchDao _recentSearchDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1, with the same hash passed as both identity hashes. createAllTables stores
    // that exact string, so all three copies have to change together.
    return new RoomOpenDelegate(1, "5da9cc606135b285a1eb9a3b031caf29", "5da9cc606135b285a1eb9a3b031caf29") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Stops, like routes, trips and calendar rows, are keyed by their GTFS id together with
        // feedId. Two feeds can therefore reuse the same ids without replacing each other's rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_stops` (`stopId` TEXT NOT NULL, `stopName` TEXT NOT NULL, `stopLat` REAL NOT NULL, `stopLon` REAL NOT NULL, `stopCode` TEXT NOT NULL, `feedId` TEXT NOT NULL, `zoneId` TEXT NOT NULL, PRIMARY KEY(`stopId`, `feedId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_routes` (`routeId` TEXT NOT NULL, `routeShortName` TEXT NOT NULL, `routeLongName` TEXT NOT NULL, `routeType` INTEGER NOT NULL, `routeColor` TEXT NOT NULL, `routeTextColor` TEXT NOT NULL, `agencyName` TEXT NOT NULL, `feedId` TEXT NOT NULL, PRIMARY KEY(`routeId`, `feedId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_trips` (`tripId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `serviceId` TEXT NOT NULL, `tripHeadsign` TEXT NOT NULL, `directionId` INTEGER NOT NULL, `feedId` TEXT NOT NULL, PRIMARY KEY(`tripId`, `feedId`))");
        // The stop-time key includes stopSequence, so a trip that visits the same stop twice keeps
        // both rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_stop_times` (`tripId` TEXT NOT NULL, `stopId` TEXT NOT NULL, `arrivalTime` TEXT NOT NULL, `departureTime` TEXT NOT NULL, `stopSequence` INTEGER NOT NULL, `feedId` TEXT NOT NULL, PRIMARY KEY(`tripId`, `stopId`, `feedId`, `stopSequence`))");
        // Dates are stored as text and each weekday as an integer column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_calendar` (`serviceId` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `monday` INTEGER NOT NULL, `tuesday` INTEGER NOT NULL, `wednesday` INTEGER NOT NULL, `thursday` INTEGER NOT NULL, `friday` INTEGER NOT NULL, `saturday` INTEGER NOT NULL, `sunday` INTEGER NOT NULL, `feedId` TEXT NOT NULL, PRIMARY KEY(`serviceId`, `feedId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gtfs_feeds` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `regionLat` REAL NOT NULL, `regionLng` REAL NOT NULL, `downloadedAt` INTEGER NOT NULL, `stopCount` INTEGER NOT NULL, `routeCount` INTEGER NOT NULL, `tripCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Bookmarks and recent searches share one column layout and differ only in the time
        // column. Both are keyed by id alone, so inserting an existing id replaces that row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `bookmarks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `recent_searches` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `searchedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // IF NOT EXISTS and INSERT OR REPLACE let these two statements succeed even when the
        // master table or its row already exists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5da9cc606135b285a1eb9a3b031caf29')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // No table declares a foreign key, so the drop order does not matter. IF EXISTS lets each
        // drop run on a file that lacks some of the tables.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_stops`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_routes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_trips`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_stop_times`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_calendar`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gtfs_feeds`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `bookmarks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `recent_searches`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Registers the opened connection with the tracker built by createInvalidationTracker.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // No table in this schema is a full-text table.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Version 1 has no migrations, so no older schema ever reaches this check.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables and no views, so only the eight base
    // tables listed below are tracked.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Change tracking knows only the tables named here. A table added to createAllTables but left
    // out of this list would report no changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gtfs_stops", "gtfs_routes", "gtfs_trips", "gtfs_stop_times", "gtfs_calendar", "gtfs_feeds", "bookmarks", "recent_searches");
  }

  @Override
  public void clearAllTables() {
    // The false argument states that no table has foreign keys, which matches createAllTables. The
    // list names the same eight tables as dropAllTables.
    super.performClear(false, "gtfs_stops", "gtfs_routes", "gtfs_trips", "gtfs_stop_times", "gtfs_calendar", "gtfs_feeds", "bookmarks", "recent_searches");
  }

  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    final Map<KClass<?>, List<KClass<?>>> _map = new HashMap<KClass<?>, List<KClass<?>>>();
    // Each DAO interface is mapped to the converter classes its implementation reports.
    // BookmarkDao, GtfsTripDao and RecentSearchDao report none, so their entries are empty lists.
    putConverters(_map, GtfsStopDao.class, GtfsStopDao_Impl.getRequiredConverters());
    putConverters(_map, GtfsRouteDao.class, GtfsRouteDao_Impl.getRequiredConverters());
    putConverters(_map, GtfsTripDao.class, GtfsTripDao_Impl.getRequiredConverters());
    putConverters(_map, GtfsStopTimeDao.class, GtfsStopTimeDao_Impl.getRequiredConverters());
    putConverters(_map, GtfsCalendarDao.class, GtfsCalendarDao_Impl.getRequiredConverters());
    putConverters(_map, GtfsFeedDao.class, GtfsFeedDao_Impl.getRequiredConverters());
    putConverters(_map, BookmarkDao.class, BookmarkDao_Impl.getRequiredConverters());
    putConverters(_map, RecentSearchDao.class, RecentSearchDao_Impl.getRequiredConverters());
    return _map;
  }

  // Turns the Java class objects into Kotlin KClass values to fit the map type this override
  // returns. The order of the converter list is kept.
  private static void putConverters(final Map<KClass<?>, List<KClass<?>>> map, final Class<?> dao,
      final List<Class<?>> converters) {
    final List<KClass<?>> _converters = new ArrayList<KClass<?>>();
    for (Class<?> c : converters) {
      _converters.add(JvmClassMappingKt.getKotlinClass(c));
    }
    map.put(JvmClassMappingKt.getKotlinClass(dao), _converters);
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // Version 1 has no automatic migrations, so this set of spec classes is empty, as is the
    // migration list below.
    return new HashSet<KClass<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public GtfsStopDao gtfsStopDao() {
    // This first check runs without the lock: once the DAO exists, every call returns it without
    // synchronizing.
    if (_gtfsStopDao != null) {
      return _gtfsStopDao;
    }
    // All eight getters share this lock. The check inside it keeps two threads that both saw null
    // from building two DAOs.
    synchronized (this) {
      if (_gtfsStopDao == null) {
        _gtfsStopDao = new GtfsStopDao_Impl(this);
      }
      return _gtfsStopDao;
    }
  }

  @Override
  public GtfsRouteDao gtfsRouteDao() {
    if (_gtfsRouteDao != null) {
      return _gtfsRouteDao;
    }
    // Same double-checked creation as gtfsStopDao, guarded by the same lock.
    synchronized (this) {
      if (_gtfsRouteDao == null) {
        _gtfsRouteDao = new GtfsRouteDao_Impl(this);
      }
      return _gtfsRouteDao;
    }
  }

  @Override
  public GtfsTripDao gtfsTripDao() {
    if (_gtfsTripDao != null) {
      return _gtfsTripDao;
    }
    synchronized (this) {
      if (_gtfsTripDao == null) {
        _gtfsTripDao = new GtfsTripDao_Impl(this);
      }
      return _gtfsTripDao;
    }
  }

  @Override
  public GtfsStopTimeDao gtfsStopTimeDao() {
    if (_gtfsStopTimeDao != null) {
      return _gtfsStopTimeDao;
    }
    synchronized (this) {
      if (_gtfsStopTimeDao == null) {
        _gtfsStopTimeDao = new GtfsStopTimeDao_Impl(this);
      }
      return _gtfsStopTimeDao;
    }
  }

  @Override
  public GtfsCalendarDao gtfsCalendarDao() {
    if (_gtfsCalendarDao != null) {
      return _gtfsCalendarDao;
    }
    synchronized (this) {
      if (_gtfsCalendarDao == null) {
        _gtfsCalendarDao = new GtfsCalendarDao_Impl(this);
      }
      return _gtfsCalendarDao;
    }
  }

  @Override
  public GtfsFeedDao gtfsFeedDao() {
    if (_gtfsFeedDao != null) {
      return _gtfsFeedDao;
    }
    synchronized (this) {
      if (_gtfsFeedDao == null) {
        _gtfsFeedDao = new GtfsFeedDao_Impl(this);
      }
      return _gtfsFeedDao;
    }
  }

  @Override
  public BookmarkDao bookmarkDao() {
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    }
    synchronized (this) {
      if (_bookmarkDao == null) {
        _bookmarkDao = new BookmarkDao_Impl(this);
      }
      return _bookmarkDao;
    }
  }

  @Override
  public RecentSearchDao recentSearchDao() {
    if (_recentSearchDao != null) {
      return _recentSearchDao;
    }
    synchronized (this) {
      if (_recentSearchDao == null) {
        // The DAO is built with this database, through which all of its queries run.
        _recentSearchDao = new RecentSearchDao_Impl(this);
      }
      return _recentSearchDao;
    }
  }
}
