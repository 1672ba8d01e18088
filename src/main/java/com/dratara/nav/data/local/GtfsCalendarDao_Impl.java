/*
 * Writes and removes rows of the gtfs_calendar table through Room. A single insert adapter, built
 * in the constructor, turns each calendar entity into the eleven bound parameters of an INSERT OR
 * REPLACE statement. insertAll hands it the whole list, and deleteByFeed clears every row carrying
 * a given feed id. Both are suspending calls on the shared database, each run on a writable
 * connection inside a transaction.
 */
package com.dratara.nav.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GtfsCalendarDao_Impl implements GtfsCalendarDao {
  private final RoomDatabase __db;

  // Created once and reused by every insertAll call; parameter n of its column list must receive
  // the n-th value bound in bind.
  private final EntityInsertAdapter<GtfsCalendarEntity> __insertAdapterOfGtfsCalendarEntity;

  public GtfsCalendarDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfGtfsCalendarEntity = new EntityInsertAdapter<GtfsCalendarEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing one on a unique or primary key
        // overwrites it instead of failing the insert.
        return "INSERT OR REPLACE INTO `gtfs_calendar` (`serviceId`,`startDate`,`endDate`,`monday`,`tuesday`,`wednesday`,`thursday`,`friday`,`saturday`,`sunday`,`feedId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsCalendarEntity entity) {
        if (entity.getServiceId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getServiceId());
        }
        if (entity.getStartDate() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getStartDate());
        }
        if (entity.getEndDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getEndDate());
        }
        // The seven day fields are primitives, so they always bind as integers and never as NULL.
        statement.bindLong(4, entity.getMonday());
        statement.bindLong(5, entity.getTuesday());
        statement.bindLong(6, entity.getWednesday());
        statement.bindLong(7, entity.getThursday());
        statement.bindLong(8, entity.getFriday());
        statement.bindLong(9, entity.getSaturday());
        statement.bindLong(10, entity.getSunday());
        if (entity.getFeedId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getFeedId());
        }
      }
    };
  }

  @Override
  public Object insertAll(final List<GtfsCalendarEntity> calendars,
      final Continuation<? super Unit> $completion) {
    // The null check runs before any database work; an empty list reaches the adapter and inserts
    // no rows.
    if (calendars == null) throw new NullPointerException();
    // The false, true flags ask for a writable connection with the block inside a transaction, so
    // an exception partway through the list rolls back the rows already written.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfGtfsCalendarEntity.insert(_connection, calendars);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteByFeed(final String feedId, final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM gtfs_calendar WHERE feedId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null feedId binds NULL, and feedId = NULL is never true in SQL, so such a call deletes
        // nothing.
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
    return Collections.emptyList();
  }
}
