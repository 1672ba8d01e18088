/*
 * Stores and queries transit routes in the gtfs_routes table through Room. insertAll writes a
 * batch through an INSERT OR REPLACE adapter built once in the constructor, and deleteByFeed
 * removes all routes of one feed. getAll lists one feed's routes sorted by short name.
 * getRoutesForStop finds the routes with at least one trip stopping at a given stop by joining
 * routes, trips and stop times. Both readers share the same row-to-entity mapping, reading eight
 * columns by name into a GtfsRouteEntity. Writes run in a transaction on a writable connection,
 * and reads run on a read-only one.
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
public final class GtfsRouteDao_Impl implements GtfsRouteDao {
  private final RoomDatabase __db;

  // Reused for every batch, so its query text and binding logic are set up only once per DAO
  // instance.
  private final EntityInsertAdapter<GtfsRouteEntity> __insertAdapterOfGtfsRouteEntity;

  public GtfsRouteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfGtfsRouteEntity = new EntityInsertAdapter<GtfsRouteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight placeholders match the eight columns in order; on a key conflict the existing
        // route row is replaced rather than the insert failing.
        return "INSERT OR REPLACE INTO `gtfs_routes` (`routeId`,`routeShortName`,`routeLongName`,`routeType`,`routeColor`,`routeTextColor`,`agencyName`,`feedId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsRouteEntity entity) {
        if (entity.getRouteId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getRouteId());
        }
        if (entity.getRouteShortName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getRouteShortName());
        }
        if (entity.getRouteLongName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getRouteLongName());
        }
        // routeType is a primitive and always binds as an integer; every other field is text and
        // binds NULL when absent.
        statement.bindLong(4, entity.getRouteType());
        if (entity.getRouteColor() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRouteColor());
        }
        if (entity.getRouteTextColor() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getRouteTextColor());
        }
        if (entity.getAgencyName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getAgencyName());
        }
        if (entity.getFeedId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getFeedId());
        }
      }
    };
  }

  @Override
  public Object insertAll(final List<GtfsRouteEntity> routes,
      final Continuation<? super Unit> $completion) {
    // A null list fails at once with no database work, while an empty list reaches the adapter and
    // inserts nothing.
    if (routes == null) throw new NullPointerException();
    // Writable connection inside one transaction, so an exception on any route rolls back the
    // routes already written in this call.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGtfsRouteEntity.insert(_connection, routes);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(final String feedId,
      final Continuation<? super List<GtfsRouteEntity>> $completion) {
    // Only rows of the given feed come back; in ascending order SQLite places NULL routeShortName
    // values before any text.
    final String _sql = "SELECT * FROM gtfs_routes WHERE feedId = ? ORDER BY routeShortName";
    // The true, false flags ask for a read-only connection with no transaction around the query.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null feedId binds NULL, and feedId = NULL never holds, so the result is an empty list.
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        // Indices are resolved once before iterating; a renamed or dropped column throws here
        // instead of misreading rows.
        final int _columnIndexOfRouteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeId");
        final int _columnIndexOfRouteShortName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeShortName");
        final int _columnIndexOfRouteLongName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeLongName");
        final int _columnIndexOfRouteType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeType");
        final int _columnIndexOfRouteColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeColor");
        final int _columnIndexOfRouteTextColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeTextColor");
        final int _columnIndexOfAgencyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agencyName");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final List<GtfsRouteEntity> _result = new ArrayList<GtfsRouteEntity>();
        while (_stmt.step()) {
          final GtfsRouteEntity _item;
          final String _tmpRouteId;
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null;
          } else {
            _tmpRouteId = _stmt.getText(_columnIndexOfRouteId);
          }
          final String _tmpRouteShortName;
          if (_stmt.isNull(_columnIndexOfRouteShortName)) {
            _tmpRouteShortName = null;
          } else {
            _tmpRouteShortName = _stmt.getText(_columnIndexOfRouteShortName);
          }
          final String _tmpRouteLongName;
          if (_stmt.isNull(_columnIndexOfRouteLongName)) {
            _tmpRouteLongName = null;
          } else {
            _tmpRouteLongName = _stmt.getText(_columnIndexOfRouteLongName);
          }
          final int _tmpRouteType;
          // routeType is read as a 64-bit integer and narrowed to int; a value outside int range
          // keeps only its low 32 bits.
          _tmpRouteType = (int) (_stmt.getLong(_columnIndexOfRouteType));
          final String _tmpRouteColor;
          if (_stmt.isNull(_columnIndexOfRouteColor)) {
            _tmpRouteColor = null;
          } else {
            _tmpRouteColor = _stmt.getText(_columnIndexOfRouteColor);
          }
          final String _tmpRouteTextColor;
          if (_stmt.isNull(_columnIndexOfRouteTextColor)) {
            _tmpRouteTextColor = null;
          } else {
            _tmpRouteTextColor = _stmt.getText(_columnIndexOfRouteTextColor);
          }
          final String _tmpAgencyName;
          if (_stmt.isNull(_columnIndexOfAgencyName)) {
            _tmpAgencyName = null;
          } else {
            _tmpAgencyName = _stmt.getText(_columnIndexOfAgencyName);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          // Arguments go in the entity constructor's order; because fields are read by name, the
          // table's column order does not matter.
          _item = new GtfsRouteEntity(_tmpRouteId,_tmpRouteShortName,_tmpRouteLongName,_tmpRouteType,_tmpRouteColor,_tmpRouteTextColor,_tmpAgencyName,_tmpFeedId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even if a read or the entity constructor throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getRoutesForStop(final String stopId, final String feedId,
      final Continuation<? super List<GtfsRouteEntity>> $completion) {
    // Each route joins its trips, and each trip joins its stop times, matching on feedId as well,
    // so equal ids in different feeds never mix. A route with three trips through the stop
    // produces three joined rows; DISTINCT over all route columns folds them into one.
    final String _sql = "\n"
            + "        SELECT DISTINCT r.* FROM gtfs_routes r\n"
            + "        JOIN gtfs_trips t ON r.routeId = t.routeId AND r.feedId = t.feedId\n"
            + "        JOIN gtfs_stop_times st ON t.tripId = st.tripId AND t.feedId = st.feedId\n"
            + "        WHERE st.stopId = ? AND st.feedId = ?\n"
            + "        ORDER BY r.routeShortName\n"
            + "    ";
    // Read-only connection, no transaction, as in getAll.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (stopId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, stopId);
        }
        // Placeholders are numbered by position in the SQL: 1 is st.stopId and 2 is st.feedId, so
        // the bind order must follow that text.
        _argIndex = 2;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        // SELECT r.* yields unqualified column names, so lookup by the bare names works as it does
        // in getAll.
        final int _columnIndexOfRouteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeId");
        final int _columnIndexOfRouteShortName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeShortName");
        final int _columnIndexOfRouteLongName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeLongName");
        final int _columnIndexOfRouteType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeType");
        final int _columnIndexOfRouteColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeColor");
        final int _columnIndexOfRouteTextColor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "routeTextColor");
        final int _columnIndexOfAgencyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "agencyName");
        final int _columnIndexOfFeedId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "feedId");
        final List<GtfsRouteEntity> _result = new ArrayList<GtfsRouteEntity>();
        // The mapping is identical to the one in getAll; a change to one loop has to be mirrored
        // in the other.
        while (_stmt.step()) {
          final GtfsRouteEntity _item;
          final String _tmpRouteId;
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null;
          } else {
            _tmpRouteId = _stmt.getText(_columnIndexOfRouteId);
          }
          final String _tmpRouteShortName;
          if (_stmt.isNull(_columnIndexOfRouteShortName)) {
            _tmpRouteShortName = null;
          } else {
            _tmpRouteShortName = _stmt.getText(_columnIndexOfRouteShortName);
          }
          final String _tmpRouteLongName;
          if (_stmt.isNull(_columnIndexOfRouteLongName)) {
            _tmpRouteLongName = null;
          } else {
            _tmpRouteLongName = _stmt.getText(_columnIndexOfRouteLongName);
          }
          final int _tmpRouteType;
          _tmpRouteType = (int) (_stmt.getLong(_columnIndexOfRouteType));
          final String _tmpRouteColor;
          if (_stmt.isNull(_columnIndexOfRouteColor)) {
            _tmpRouteColor = null;
          } else {
            _tmpRouteColor = _stmt.getText(_columnIndexOfRouteColor);
          }
          final String _tmpRouteTextColor;
          if (_stmt.isNull(_columnIndexOfRouteTextColor)) {
            _tmpRouteTextColor = null;
          } else {
            _tmpRouteTextColor = _stmt.getText(_columnIndexOfRouteTextColor);
          }
          final String _tmpAgencyName;
          if (_stmt.isNull(_columnIndexOfAgencyName)) {
            _tmpAgencyName = null;
          } else {
            _tmpAgencyName = _stmt.getText(_columnIndexOfAgencyName);
          }
          final String _tmpFeedId;
          if (_stmt.isNull(_columnIndexOfFeedId)) {
            _tmpFeedId = null;
          } else {
            _tmpFeedId = _stmt.getText(_columnIndexOfFeedId);
          }
          // With no matching stop times the loop never runs and an empty list is returned.
          _item = new GtfsRouteEntity(_tmpRouteId,_tmpRouteShortName,_tmpRouteLongName,_tmpRouteType,_tmpRouteColor,_tmpRouteTextColor,_tmpAgencyName,_tmpFeedId);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteByFeed(final String feedId, final Continuation<? super Unit> $completion) {
    // Removes every route of the feed in one statement inside a transaction; a feed with no routes
    // leaves the table unchanged.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM gtfs_routes WHERE feedId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null feedId binds NULL, which no row's feedId equals under SQL comparison, so nothing
        // is deleted.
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
    // Returns an empty list, so no type converter class has to be supplied for this DAO; all route
    // columns are text or integer.
    return Collections.emptyList();
  }
}
