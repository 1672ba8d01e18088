/*
 * Keeps the list of downloaded transit feeds in the gtfs_feeds table through Room. insert stores
 * or overwrites one feed record, getAll reads every record back newest first, and delete removes
 * one record by its id. Writes go through an insert adapter built once in the constructor and run
 * on a writable connection in a transaction. The read runs on a read-only connection with no
 * transaction. Each call suspends on the same database and closes its prepared statement before it
 * returns.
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
public final class GtfsFeedDao_Impl implements GtfsFeedDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<GtfsFeedEntity> __insertAdapterOfGtfsFeedEntity;

  public GtfsFeedDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfGtfsFeedEntity = new EntityInsertAdapter<GtfsFeedEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Nine placeholders in column order, which bind must fill in the same order; inserting a
        // feed whose key already exists replaces the old row.
        return "INSERT OR REPLACE INTO `gtfs_feeds` (`id`,`name`,`sourceUrl`,`regionLat`,`regionLng`,`downloadedAt`,`stopCount`,`routeCount`,`tripCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsFeedEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getSourceUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getSourceUrl());
        }
        // Coordinates bind as REAL, and the timestamp and the three counts bind as INTEGER; these
        // are primitives, so they never bind NULL.
        statement.bindDouble(4, entity.getRegionLat());
        statement.bindDouble(5, entity.getRegionLng());
        statement.bindLong(6, entity.getDownloadedAt());
        statement.bindLong(7, entity.getStopCount());
        statement.bindLong(8, entity.getRouteCount());
        statement.bindLong(9, entity.getTripCount());
      }
    };
  }

  @Override
  public Object insert(final GtfsFeedEntity feed, final Continuation<? super Unit> $completion) {
    // Rejects a null feed before the database is touched.
    if (feed == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGtfsFeedEntity.insert(_connection, feed);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<GtfsFeedEntity>> $completion) {
    // Newest first: a feed with downloadedAt 200 comes before one with 100.
    final String _sql = "SELECT * FROM gtfs_feeds ORDER BY downloadedAt DESC";
    // The true, false flags ask for a read-only connection with no transaction around the query.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before the row loop; a missing column
        // throws here rather than yielding misplaced fields.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfSourceUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceUrl");
        final int _columnIndexOfRegionLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "regionLat");
        final int _columnIndexOfRegionLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "regionLng");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfStopCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "stopCount");
        final int _columnIndexOfRouteCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeCount");
        final int _columnIndexOfTripCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tripCount");
        final List<GtfsFeedEntity> _result = new ArrayList<GtfsFeedEntity>();
        // step returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          final GtfsFeedEntity _item;
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpSourceUrl;
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null;
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl);
          }
          final double _tmpRegionLat;
          _tmpRegionLat = _stmt.getDouble(_columnIndexOfRegionLat);
          final double _tmpRegionLng;
          _tmpRegionLng = _stmt.getDouble(_columnIndexOfRegionLng);
          final long _tmpDownloadedAt;
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          final int _tmpStopCount;
          // Counts are read as 64-bit integers and narrowed to int; a stored value outside int
          // range keeps only its low 32 bits.
          _tmpStopCount = (int) (_stmt.getLong(_columnIndexOfStopCount));
          final int _tmpRouteCount;
          _tmpRouteCount = (int) (_stmt.getLong(_columnIndexOfRouteCount));
          final int _tmpTripCount;
          _tmpTripCount = (int) (_stmt.getLong(_columnIndexOfTripCount));
          // Arguments follow the entity constructor's order; because fields are read by name, the
          // table's column order does not matter.
          _item = new GtfsFeedEntity(_tmpId,_tmpName,_tmpSourceUrl,_tmpRegionLat,_tmpRegionLng,_tmpDownloadedAt,_tmpStopCount,_tmpRouteCount,_tmpTripCount);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even when a read or the entity constructor
        // throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final String feedId, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM gtfs_feeds WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, which matches no row, so nothing is deleted; an unknown id
        // likewise leaves the table unchanged.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list, so no type converter class has to be supplied for this DAO; every
    // column maps directly to text, integer or real.
    return Collections.emptyList();
  }
}
