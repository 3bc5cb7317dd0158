package com.selrato.tenmate.fusionpictures.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrato.common.util.LogUtil;

/**
 * Base for one table in the shared "material" database at schema version 6. onCreate and onUpgrade
 * do nothing here, so this class creates or migrates no tables.
 */
public abstract class DBModel extends SQLiteOpenHelper {

  public DBModel(Context context, String table) {
    super(context, DatabaseName, null, 6);
    mTable = table;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Select data from data base using where statement(with length limitation)
   * @param columns the columns of the records
   * @param where the selection statements
   * @param values the values of selection
   * @param order the order of select statements
   * @param offset the offset of select
   * @param limit the limit of select
   * @return the selected cursor
   */
  public Cursor query(String[] columns, String where, String[] values, String order, int offset, int limit) {
    final String limitClause = String.format("%d, %d", offset, limit);
    final SQLiteDatabase db = getDatabase();
    // Returns null when the database cannot be opened, so callers must check for it.
    return (db != null)? db.query(mTable, columns, where, values, null, null, order, limitClause) : null;
  }

  /**
   * Select data from data base using where statement
   * @param columns the columns of the records
   * @param values the values of selection
   * @param order the order of select statements
   * @return the selected cursor
   */
  public Cursor query(String[] columns, String where, String[] values, String order) {
    final SQLiteDatabase db = getDatabase();
    return (db != null)? db.query(mTable, columns, where, values, null, null, order) : null;
  }

  public long insert(ContentValues values) {
    final SQLiteDatabase db = getDatabase();
    // Returns 0 when the database is unavailable and -1 when SQLite rejects the row. The observer
    // hears only of successful inserts.
    if(db == null) { return 0; }
    final long i = db.insert(mTable, null, values);
    if(i != -1 && mObserver != null) { mObserver.onChange(false); }
    return i;
  }

  public int delete(String where, String[] values) {
    // A null where or "1=1" is refused and returns 0, so a whole-table delete cannot go through
    // this method.
    if(where == null || where.equalsIgnoreCase("1=1")) {
      LogUtil.w(TAG, "delete all record?? debug it");
      return 0;
    }
    final SQLiteDatabase db = getDatabase();
    if(db == null) { return 0; }
    final int i = db.delete(mTable, where, values);
    if(i > 0 && mObserver != null) { mObserver.onChange(false); }
    return i;
  }

  public int update(ContentValues values, String where, String[] whereValues) {
    final SQLiteDatabase db = getDatabase();
    if(db == null) { return 0; }
    final int i = db.update(mTable, values, where, whereValues);
    if(i > 0 && mObserver != null) { mObserver.onChange(true); }
    return i;
  }

  /**
   * Only an observer for this model's own table is kept, and it replaces any earlier one.
   */
  protected void registerContentObserver(String table, ContentObserver observer) {
    if(table.equals(mTable) && observer != null) {
      mObserver = observer;
    }
    else {
      LogUtil.e(TAG, "registerContentObserver: can't register for table:"+ table +
      " to table:"+ mTable);
    }
  }
  /**
   * The connection is static, so closing it affects every DBModel instance and table; the class
   * lock guards it for all of them.
   */
  public void closeDatabase() {
    synchronized (DBModel.class) {
      if(database != null) {
        if(database.isOpen()) {
          if(database.inTransaction()) { database.endTransaction(); }
          database.close();
        }
        database = null;
      }
    }
  }

  /**
   * Reopens lazily; returns null instead of throwing when opening fails.
   */
  private SQLiteDatabase getDatabase() {
    synchronized (DBModel.class) {
      try {
        if(database == null || !database.isOpen()) {
          database = getWritableDatabase();
        }
        return database;
      }
      catch (Exception ex) {
        LogUtil.e(TAG, "getDatabase", ex);
        return null;
      }
    }
  }

  protected static final String DatabaseName = "material";
  protected final String mTable;
  protected ContentObserver mObserver;
  private static SQLiteDatabase database;
  private static final String TAG = "DBModel";
}
