/*
 * Stores GTFS stop times in gtfs_stop_times and answers departure lookups by joining them with
 * trips, routes and the service calendar. Bulk inserts go through a shared adapter and deletes run
 * as a one-shot DELETE, both inside a transaction via DBUtil.performSuspending. The departure
 * query runs read-only and maps each row to a DepartureRow by column position. Every join and
 * filter pairs an id with feedId, so data from different feeds never mixes.
 */
package com.dratara.nav.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GtfsStopTimeDao_Impl implements GtfsStopTimeDao {
  private final RoomDatabase __db;

  // Reused by insertAll for every batch; it binds six placeholders in the column order of the
  // INSERT.
  private final EntityInsertAdapter<GtfsStopTimeEntity> __insertAdapterOfGtfsStopTimeEntity;

  public GtfsStopTimeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfGtfsStopTimeEntity = new EntityInsertAdapter<GtfsStopTimeEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE overwrites a stop time that collides on a unique key instead of failing, so
        // re-importing a feed's stop times replaces them.
        return "INSERT OR REPLACE INTO `gtfs_stop_times` (`tripId`,`stopId`,`arrivalTime`,`departureTime`,`stopSequence`,`feedId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsStopTimeEntity entity) {
        if (entity.getTripId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTripId());
        }
        if (entity.getStopId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStopId());
        }
        // Arrival and departure times are stored as the given text, so any later ordering on them
        // is text ordering.
        if (entity.getArrivalTime() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getArrivalTime());
        }
        if (entity.getDepartureTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDepartureTime());
        }
        statement.bindLong(5, entity.getStopSequence());
        if (entity.getFeedId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getFeedId());
        }
      }
    };
  }

  // A null list throws before any database work. Otherwise the whole list is inserted in one write
  // transaction, and an empty list inserts nothing.
  @Override
  public Object insertAll(final List<GtfsStopTimeEntity> stopTimes,
      final Continuation<? super Unit> $completion) {
    if (stopTimes == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGtfsStopTimeEntity.insert(_connection, stopTimes);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns stop times at one stop of one feed whose trip runs under a service active on the given
  // day, with trip and route details attached, capped at limit rows. The inner joins drop stop
  // times whose trip or route is absent for the same feed.
  @Override
  public Object getNextDepartures(final String stopId, final String feedId, final String today,
      final int dayOfWeek, final int limit, final Continuation<? super List<DepartureRow>> $completion) {
    // The calendar subquery keeps a service when today lies between startDate and endDate, both
    // inclusive, and the weekday flag chosen by dayOfWeek equals 1. Values 1 to 7 select monday
    // through sunday, so dayOfWeek 3 keeps only services with c.wednesday = 1. Any other value
    // falls to ELSE 0 and gives an empty result.
    final String _sql = "\n"
            + "        SELECT st.tripId, st.stopId, st.departureTime, st.arrivalTime, st.stopSequence,\n"
            + "               t.routeId, t.tripHeadsign, r.routeShortName, r.routeLongName, r.routeColor\n"
            + "        FROM gtfs_stop_times st\n"
            + "        JOIN gtfs_trips t ON st.tripId = t.tripId AND st.feedId = t.feedId\n"
            + "        JOIN gtfs_routes r ON t.routeId = r.routeId AND t.feedId = r.feedId\n"
            + "        WHERE st.stopId = ? AND st.feedId = ?\n"
            + "          AND t.serviceId IN (\n"
            + "            SELECT c.serviceId FROM gtfs_calendar c\n"
            + "            WHERE c.feedId = ? AND ? >= c.startDate AND ? <= c.endDate\n"
            + "              AND CASE ?\n"
            + "                WHEN 1 THEN c.monday WHEN 2 THEN c.tuesday WHEN 3 THEN c.wednesday\n"
            + "                WHEN 4 THEN c.thursday WHEN 5 THEN c.friday WHEN 6 THEN c.saturday\n"
            + "                WHEN 7 THEN c.sunday ELSE 0 END = 1\n"
            + "          )\n"
            + "        ORDER BY st.departureTime\n"
            + "        LIMIT ?\n"
            + "    ";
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
        // feedId fills two placeholders, one for the stop-time filter and one for the calendar
        // filter. today likewise fills both date bounds. The seven indexes must follow the order
        // of the ? marks in the SQL text.
        _argIndex = 3;
        if (feedId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, feedId);
        }
        _argIndex = 4;
        if (today == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, today);
        }
        _argIndex = 5;
        if (today == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, today);
        }
        _argIndex = 6;
        // limit goes straight into LIMIT: 0 returns no rows, and in SQLite a negative value
        // removes the cap.
        _stmt.bindLong(_argIndex, dayOfWeek);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, limit);
        // Columns are read by position 0 to 9 in the order of the SELECT list. Reordering that
        // list without changing these indexes would put values into the wrong DepartureRow fields.
        final List<DepartureRow> _result = new ArrayList<DepartureRow>();
        while (_stmt.step()) {
          final DepartureRow _item;
          final String _tmpTripId;
          if (_stmt.isNull(0)) {
            _tmpTripId = null;
          } else {
            _tmpTripId = _stmt.getText(0);
          }
          final String _tmpStopId;
          if (_stmt.isNull(1)) {
            _tmpStopId = null;
          } else {
            _tmpStopId = _stmt.getText(1);
          }
          // Results are ordered by this text, which follows clock order only while times share a
          // zero-padded width: "09:05:00" sorts before "10:00:00", but "9:05:00" would sort after
          // it.
          final String _tmpDepartureTime;
          if (_stmt.isNull(2)) {
            _tmpDepartureTime = null;
          } else {
            _tmpDepartureTime = _stmt.getText(2);
          }
          final String _tmpArrivalTime;
          if (_stmt.isNull(3)) {
            _tmpArrivalTime = null;
          } else {
            _tmpArrivalTime = _stmt.getText(3);
          }
          final int _tmpStopSequence;
          // A NULL stopSequence reads as 0, and the long is narrowed to int.
          _tmpStopSequence = (int) (_stmt.getLong(4));
          final String _tmpRouteId;
          if (_stmt.isNull(5)) {
            _tmpRouteId = null;
          } else {
            _tmpRouteId = _stmt.getText(5);
          }
          final String _tmpTripHeadsign;
          if (_stmt.isNull(6)) {
            _tmpTripHeadsign = null;
          } else {
            _tmpTripHeadsign = _stmt.getText(6);
          }
          final String _tmpRouteShortName;
          if (_stmt.isNull(7)) {
            _tmpRouteShortName = null;
          } else {
            _tmpRouteShortName = _stmt.getText(7);
          }
          final String _tmpRouteLongName;
          if (_stmt.isNull(8)) {
            _tmpRouteLongName = null;
          } else {
            _tmpRouteLongName = _stmt.getText(8);
          }
          final String _tmpRouteColor;
          if (_stmt.isNull(9)) {
            _tmpRouteColor = null;
          } else {
            _tmpRouteColor = _stmt.getText(9);
          }
          _item = new DepartureRow(_tmpTripId,_tmpStopId,_tmpDepartureTime,_tmpArrivalTime,_tmpStopSequence,_tmpRouteId,_tmpTripHeadsign,_tmpRouteShortName,_tmpRouteLongName,_tmpRouteColor);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes all stop times of one feed with a single step inside a write transaction; a null
  // feedId matches no row.
  @Override
  public Object deleteByFeed(final String feedId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM gtfs_stop_times WHERE feedId = ?";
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because every column maps to a plain String or int.
    return Collections.emptyList();
  }
}
