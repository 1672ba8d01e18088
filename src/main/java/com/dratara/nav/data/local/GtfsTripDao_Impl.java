/*
 * Carries out GtfsTripDao. Trips are inserted in bulk through one INSERT OR REPLACE adapter, and
 * every trip with a given feedId can be deleted. Both methods run as suspending writes inside a
 * transaction.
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
public final class GtfsTripDao_Impl implements GtfsTripDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<GtfsTripEntity> __insertAdapterOfGtfsTripEntity;

  public GtfsTripDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // With the (tripId, feedId) key, loading a trip again for the same feed overwrites its row.
    // The same tripId in another feed adds a new row instead.
    this.__insertAdapterOfGtfsTripEntity = new EntityInsertAdapter<GtfsTripEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `gtfs_trips` (`tripId`,`routeId`,`serviceId`,`tripHeadsign`,`directionId`,`feedId`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final GtfsTripEntity entity) {
        statement.bindText(1, entity.getTripId());
        statement.bindText(2, entity.getRouteId());
        statement.bindText(3, entity.getServiceId());
        // The entity field headsign goes into the tripHeadsign column. Position 4 matches the
        // fourth name in the column list.
        statement.bindText(4, entity.getHeadsign());
        statement.bindLong(5, entity.getDirectionId());
        statement.bindText(6, entity.getFeedId());
      }
    };
  }

  @Override
  public Object insertAll(final List<GtfsTripEntity> trips,
      final Continuation<? super Unit> $completion) {
    if (trips == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The whole list is inserted inside the one transaction opened by performSuspending, so a
      // failure part-way leaves none of this call's trips stored. An empty list inserts nothing.
      __insertAdapterOfGtfsTripEntity.insert(_connection, trips);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object deleteByFeed(final String feedId, final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM gtfs_trips WHERE feedId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The single step runs the DELETE. The statement returns no rows, so its result is not
        // read.
        _stmt.bindText(1, feedId);
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: trip fields are only text and integers.
    return Collections.emptyList();
  }
}
