/*
 * Reads and writes rows of the gtfs_stops table, turning each row into a seven-field
 * GtfsStopEntity and back. Every operation runs through DBUtil.performSuspending, and the result
 * reaches the caller through the Kotlin continuation. Writes run inside a transaction, while the
 * three queries run read-only outside one. Inserts reuse one adapter built in the constructor,
 * whereas each query prepares, binds, steps and closes its own statement. Every query and the
 * delete filter by feedId, so stops are scoped per feed.
 */
package com.dratara.nav.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GtfsStopDao_Impl implements GtfsStopDao {
  // Every method borrows its connection from this database through performSuspending.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insertAll for every batch; it supplies both the
  // SQL text and the per-entity binding.
  private final EntityInsertAdapter<GtfsStopEntity> __insertAdapterOfGtfsStopEntity;

  public GtfsStopDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfGtfsStopEntity = new EntityInsertAdapter<GtfsStopEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a new row that collides on a unique or primary key of gtfs_stops
        // replaces the stored row instead of failing, so reloading the same stops overwrites them.
        // The column order here fixes placeholder indexes 1 to 7 used in bind.
        return "INSERT OR REPLACE INTO `gtfs_stops` (`stopId`,`stopName`,`stopLat`,`stopLon`,`stopCode`,`feedId`,`zoneId`) VALUES (?,?,?,?,?,?,?)";
      }

      // Copies one entity into the seven placeholders. Absent text fields are bound as SQL NULL,
      // while latitude and longitude are primitive doubles and always get a numeric value.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsStopEntity entity) {
        if (entity.getStopId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getStopId());
        }
        if (entity.getStopName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStopName());
        }
        statement.bindDouble(3, entity.getStopLat());
        statement.bindDouble(4, entity.getStopLon());
        if (entity.getStopCode() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getStopCode());
        }
        if (entity.getFeedId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getFeedId());
        }
        if (entity.getZoneId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getZoneId());
        }
      }
    };
  }

  // A null list throws before any database work. Otherwise the whole list is inserted on one
  // connection inside a write transaction, so an exception aborts the batch as a unit. An empty
  // list inserts nothing.
  @Override
  public Object insertAll(final List<GtfsStopEntity> stops,
      final Continuation<? super Unit> $completion) {
    if (stops == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGtfsStopEntity.insert(_connection, stops);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(final String feedId, final Continuation<? super List<GtfsStopEntity>> $completion) {
    // Rows are sorted by stopName in SQLite text order, and a NULL name sorts ahead of every text
    // name.
    final String _sql = "SELECT * FROM gtfs_stops WHERE feedId = ? ORDER BY stopName";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null feedId is bound as NULL; since feedId = NULL is never true in SQL, the result is
        // then an empty list, not stops lacking a feed.
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        // Columns are looked up by name because the query uses SELECT *; a column missing from the
        // table throws here before any row is read.
        final int _columnIndexOfStopId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopId");
        final int _columnIndexOfStopName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopName");
        final int _columnIndexOfStopLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLat");
        final int _columnIndexOfStopLon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLon");
        final int _columnIndexOfStopCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopCode");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final List<GtfsStopEntity> _result = new ArrayList<GtfsStopEntity>();
        // Each step advances to the next matching row and returns false after the last one, so no
        // match leaves the list empty.
        while (_stmt.step()) {
          final GtfsStopEntity _item;
          final String _tmpStopId;
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null;
          } else {
            _tmpStopId = _stmt.getText(_columnIndexOfStopId);
          }
          final String _tmpStopName;
          if (_stmt.isNull(_columnIndexOfStopName)) {
            _tmpStopName = null;
          } else {
            _tmpStopName = _stmt.getText(_columnIndexOfStopName);
          }
          // Coordinates have no null check, so a NULL stored in either column is read by SQLite as
          // 0.0.
          final double _tmpStopLat;
          _tmpStopLat = _stmt.getDouble(_columnIndexOfStopLat);
          final double _tmpStopLon;
          _tmpStopLon = _stmt.getDouble(_columnIndexOfStopLon);
          final String _tmpStopCode;
          if (_stmt.isNull(_columnIndexOfStopCode)) {
            _tmpStopCode = null;
          } else {
            _tmpStopCode = _stmt.getText(_columnIndexOfStopCode);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          _item = new GtfsStopEntity(_tmpStopId,_tmpStopName,_tmpStopLat,_tmpStopLon,_tmpStopCode,_tmpFeedId,_tmpZoneId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getById(final String stopId, final String feedId,
      final Continuation<? super GtfsStopEntity> $completion) {
    // Matching on both stopId and feedId keeps the same stopId in two feeds distinct.
    final String _sql = "SELECT * FROM gtfs_stops WHERE stopId = ? AND feedId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (stopId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, stopId);
        }
        _argIndex = 2;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        final int _columnIndexOfStopId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopId");
        final int _columnIndexOfStopName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopName");
        final int _columnIndexOfStopLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLat");
        final int _columnIndexOfStopLon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLon");
        final int _columnIndexOfStopCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopCode");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final GtfsStopEntity _result;
        // Only one step is taken, so the first matching row becomes the result and any further
        // rows are ignored. When no row matches, the result is null.
        if (_stmt.step()) {
          final String _tmpStopId;
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null;
          } else {
            _tmpStopId = _stmt.getText(_columnIndexOfStopId);
          }
          final String _tmpStopName;
          if (_stmt.isNull(_columnIndexOfStopName)) {
            _tmpStopName = null;
          } else {
            _tmpStopName = _stmt.getText(_columnIndexOfStopName);
          }
          final double _tmpStopLat;
          _tmpStopLat = _stmt.getDouble(_columnIndexOfStopLat);
          final double _tmpStopLon;
          _tmpStopLon = _stmt.getDouble(_columnIndexOfStopLon);
          final String _tmpStopCode;
          if (_stmt.isNull(_columnIndexOfStopCode)) {
            _tmpStopCode = null;
          } else {
            _tmpStopCode = _stmt.getText(_columnIndexOfStopCode);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          _result = new GtfsStopEntity(_tmpStopId,_tmpStopName,_tmpStopLat,_tmpStopLon,_tmpStopCode,_tmpFeedId,_tmpZoneId);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Returns one feed's stops inside a latitude/longitude rectangle, sorted by name. BETWEEN is
  // inclusive at both ends: with latMin 40.0 and latMax 41.0, stops at 40.0 and at 41.0 are kept.
  // Bounds given high-before-low, such as latMin 41.0 and latMax 40.0, match nothing. A null
  // feedId also matches nothing.
  @Override
  public Object getInBoundingBox(final String feedId, final double latMin, final double latMax,
      final double lngMin, final double lngMax,
      final Continuation<? super List<GtfsStopEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM gtfs_stops \n"
            + "        WHERE feedId = ? \n"
            + "          AND stopLat BETWEEN ? AND ? \n"
            + "          AND stopLon BETWEEN ? AND ?\n"
            + "        ORDER BY stopName\n"
            + "    ";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        // Placeholder order follows the SQL text: feed first, then the latitude min and max, then
        // the longitude min and max. Swapping the latitude and longitude arguments would filter on
        // the wrong axis without any error.
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, latMin);
        _argIndex = 3;
        _stmt.bindDouble(_argIndex, latMax);
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, lngMin);
        _argIndex = 5;
        _stmt.bindDouble(_argIndex, lngMax);
        final int _columnIndexOfStopId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopId");
        final int _columnIndexOfStopName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopName");
        final int _columnIndexOfStopLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLat");
        final int _columnIndexOfStopLon = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopLon");
        final int _columnIndexOfStopCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopCode");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final int _columnIndexOfZoneId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "zoneId");
        final List<GtfsStopEntity> _result = new ArrayList<GtfsStopEntity>();
        while (_stmt.step()) {
          final GtfsStopEntity _item;
          final String _tmpStopId;
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null;
          } else {
            _tmpStopId = _stmt.getText(_columnIndexOfStopId);
          }
          final String _tmpStopName;
          if (_stmt.isNull(_columnIndexOfStopName)) {
            _tmpStopName = null;
          } else {
            _tmpStopName = _stmt.getText(_columnIndexOfStopName);
          }
          final double _tmpStopLat;
          _tmpStopLat = _stmt.getDouble(_columnIndexOfStopLat);
          final double _tmpStopLon;
          _tmpStopLon = _stmt.getDouble(_columnIndexOfStopLon);
          final String _tmpStopCode;
          if (_stmt.isNull(_columnIndexOfStopCode)) {
            _tmpStopCode = null;
          } else {
            _tmpStopCode = _stmt.getText(_columnIndexOfStopCode);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          final String _tmpZoneId;
          if (_stmt.isNull(_columnIndexOfZoneId)) {
            _tmpZoneId = null;
          } else {
            _tmpZoneId = _stmt.getText(_columnIndexOfZoneId);
          }
          _item = new GtfsStopEntity(_tmpStopId,_tmpStopName,_tmpStopLat,_tmpStopLon,_tmpStopCode,_tmpFeedId,_tmpZoneId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes every stop of the given feed inside a write transaction. A single step runs the
  // DELETE, and a feed with no stops leaves the table unchanged.
  @Override
  public Object deleteByFeed(final String feedId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM gtfs_stops WHERE feedId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // The list is empty because every column maps directly to a String or a double.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
