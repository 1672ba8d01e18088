/*
 * Carries out RecentSearchDao with one INSERT OR REPLACE adapter for writes and a suspending
 * read-only query that maps rows to RecentSearchEntity. The limit reaches SQL as a bound
 * parameter, not as text in the query. Both methods run their work through
 * DBUtil.performSuspending on a connection it supplies.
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
public final class RecentSearchDao_Impl implements RecentSearchDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<RecentSearchEntity> __insertAdapterOfRecentSearchEntity;

  public RecentSearchDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once per DAO, and its OR REPLACE matches the strategy on the interface.
    this.__insertAdapterOfRecentSearchEntity = new EntityInsertAdapter<RecentSearchEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `recent_searches` (`id`,`name`,`address`,`lat`,`lng`,`searchedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RecentSearchEntity entity) {
        // Bind positions follow the column list in createQuery; position 6 takes the search time
        // in milliseconds.
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getAddress());
        statement.bindDouble(4, entity.getLat());
        statement.bindDouble(5, entity.getLng());
        statement.bindLong(6, entity.getSearchedAt());
      }
    };
  }

  @Override
  public Object getRecent(final int limit,
      final Continuation<? super List<RecentSearchEntity>> $completion) {
    // With limit 10 and 25 stored rows, the 10 newest are returned. A limit of 0 gives an empty
    // list, and in SQLite a negative limit returns every row.
    final String _sql = "SELECT * FROM recent_searches ORDER BY searchedAt DESC LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The query has a single placeholder, so the limit is bound at position 1 before the
        // columns are looked up.
        _stmt.bindLong(1, limit);
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfSearchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "searchedAt");
        final List<RecentSearchEntity> _result = new ArrayList<RecentSearchEntity>();
        // step returns false once the rows run out, so no stored searches give an empty list.
        while (_stmt.step()) {
          _result.add(new RecentSearchEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
              _stmt.getText(_columnIndexOfAddress), _stmt.getDouble(_columnIndexOfLat),
              _stmt.getDouble(_columnIndexOfLng), _stmt.getLong(_columnIndexOfSearchedAt)));
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even when a read throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object insert(final RecentSearchEntity search, final Continuation<? super Unit> $completion) {
    // A null search fails before any database work; the Kotlin parameter is declared non-null.
    if (search == null) throw new NullPointerException();
    // The arguments false, true make this a write inside a transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRecentSearchEntity.insert(_connection, search);
      return Unit.INSTANCE;
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: every field is text, double or long.
    return Collections.emptyList();
  }
}
