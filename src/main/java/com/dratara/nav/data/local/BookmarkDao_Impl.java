/*
 * Carries out BookmarkDao over a RoomDatabase. Reads run as suspending read-only calls that map
 * each result row to a BookmarkEntity. Writes go through one insert adapter built in the
 * constructor. Both methods pass a lambda to DBUtil.performSuspending, which supplies the
 * connection the lambda runs on.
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
public final class BookmarkDao_Impl implements BookmarkDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BookmarkEntity> __insertAdapterOfBookmarkEntity;

  public BookmarkDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once per DAO. Its INSERT OR REPLACE SQL matches the REPLACE strategy on
    // the interface.
    this.__insertAdapterOfBookmarkEntity = new EntityInsertAdapter<BookmarkEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `bookmarks` (`id`,`name`,`address`,`lat`,`lng`,`createdAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BookmarkEntity entity) {
        // Bind positions 1 to 6 follow the column list in createQuery. Changing one without the
        // other would store values in the wrong columns.
        statement.bindText(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getAddress());
        statement.bindDouble(4, entity.getLat());
        statement.bindDouble(5, entity.getLng());
        statement.bindLong(6, entity.getCreatedAt());
      }
    };
  }

  @Override
  public Object getAll(final Continuation<? super List<BookmarkEntity>> $completion) {
    final String _sql = "SELECT * FROM bookmarks ORDER BY createdAt DESC";
    // The arguments true, false make this a read-only call that opens no transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<BookmarkEntity> _result = new ArrayList<BookmarkEntity>();
        // step returns false once the rows run out, so an empty table gives an empty list, not
        // null.
        while (_stmt.step()) {
          _result.add(new BookmarkEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
              _stmt.getText(_columnIndexOfAddress), _stmt.getDouble(_columnIndexOfLat),
              _stmt.getDouble(_columnIndexOfLng), _stmt.getLong(_columnIndexOfCreatedAt)));
        }
        return _result;
      } finally {
        // The statement is closed in finally, so it is released even when a lookup or a read
        // throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object insert(final BookmarkEntity bookmark, final Continuation<? super Unit> $completion) {
    // A null bookmark fails at once, before any database work; the Kotlin parameter is declared
    // non-null.
    if (bookmark == null) throw new NullPointerException();
    // The arguments false, true make this a write that runs inside a transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfBookmarkEntity.insert(_connection, bookmark);
      return Unit.INSTANCE;
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: every bound field is text, double or long.
    return Collections.emptyList();
  }
}
