/*
 * Defines the SQLite table of stored materials, together with helpers that build and write its
 * rows. The schema comes from the columnDefinitions map of column name to type, which onCreate
 * turns into the CREATE TABLE statement. getContentValues builds row values from files and fields,
 * and updateGoogleDriveProperties rewrites the drive columns of one row. Query, update and
 * observer registration go through the DBModel base class, using the table name passed to it in
 * the constructor.
 */
package com.selrato.tenmate.fusionpictures.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore.MediaColumns;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.tenmate.util.GalleryUtils;

import java.io.File;

public class MaterialDatabaseHelper extends DBModel {
    /**
     * Values for the ON_GOOGLE_DRIVE column; updateGoogleDriveProperties writes one of them as its
     * place argument.
     */
    public static final short ON_NO_WEB = 0;
    public static final short ON_WEB_CLOSED = 1;
    public static final short ON_WEB_OPEN = 2;

    public static final short ON_WEB_OPEN_LISTED = 4;

    /**
     * Written into every row built by getContentValues as STORE_ENGINE_VERSION.
     */
    protected final static int ENGINE_VERSION = 1;
    protected final static int TABLE_VERSION = 6;

    public MaterialDatabaseHelper(Context context) {
        super(context, TABLE_NAME);
    }
    /**
     * Runs the base class setup first, then creates the table from columnDefinitions. Adding an
     * entry there only affects tables created afterwards, since onUpgrade just defers to the base
     * class.
     */
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        String query = String.format("CREATE TABLE %s (%s);",
                TABLE_NAME, columnDefinitions.join(" ", ","));
        db.execSQL(query);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

    public interface Columns {
        String ID = "_id";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String DATE_CREATED = "date_created";
        String DATE_MODIFIED = "date_modified";
        String DATA = MediaColumns.DATA;
        String DATA_SIZE = MediaColumns.SIZE;
        String THUMBNAIL = "thumbnail";
        String THUMBNAIL_SIZE = "thumbnail_size";
        String BACKGROUND_PATH = "background_path";
        String BUCKET_ID = "bucket_id";
        String MATERIAL_NUM = "material_num"; // number of material
        String ON_GOOGLE_DRIVE = "on_google_drive";
        String GOOGLE_DRIVE_FILE_ID = "google_drive_file_id";
        String GOOGLE_DRIVE_ACCOUNT = "google_drive_account";
        String STORE_ENGINE_VERSION = "store_engine_version";
    }

    /**
     * Keys are column names and values their SQLite types. Every column except the drive file id
     * and account is NOT NULL, and only BUCKET_ID has a default, so an insert must supply all the
     * others.
     */
    final static MyMap<String, String> columnDefinitions = new MyMap<String, String> (
            // SQLite column name , data type
            Columns.ID              , "INTEGER PRIMARY KEY AUTOINCREMENT",
            Columns.TITLE           , "VARCHAR(256) NOT NULL",
            Columns.DESCRIPTION     , "TEXT NOT NULL",
            Columns.DATE_CREATED    , "INTEGER NOT NULL",
            Columns.DATE_MODIFIED   , "INTEGER NOT NULL",
            Columns.DATA            , "TEXT NOT NULL",
            Columns.DATA_SIZE       , "INTEGER NOT NULL",
            Columns.THUMBNAIL       , "TEXT NOT NULL",    // path of image file
            Columns.THUMBNAIL_SIZE  , "INTEGER NOT NULL",
            Columns.BACKGROUND_PATH , "TEXT NOT NULL",            // path of image file
            Columns.BUCKET_ID       , "INTEGER NOT NULL DEFAULT 0", // the owner bucket_id
            Columns.MATERIAL_NUM    , "INTEGER NOT NULL",     // the number of materials
            Columns.ON_GOOGLE_DRIVE , "INTEGER NOT NULL",    //  ON_NO_WEB, ON_WEB_CLOSED, ON_WEB_OPEN, etc...
            Columns.GOOGLE_DRIVE_FILE_ID,       "VARCHAR(256)",       // file id if on web (Google Drive).
            Columns.GOOGLE_DRIVE_ACCOUNT,       "VARCHAR(256)",
            Columns.STORE_ENGINE_VERSION, "INTEGER NOT NULL"
    );

    /**
     * A compile-time constant, so it is already set for the constructor and onCreate even though
     * it is declared after columnDefinitions.
     */
    public static final String TABLE_NAME = "material";

    /**
     * Any null argument is left out, so the same method also serves partial updates. An id of null
     * or 0 is left out so that AUTOINCREMENT assigns one on insert. Passing data also fills
     * DATA_SIZE from the file length (0 if the file does not exist) and BUCKET_ID from its parent
     * directory; thumbnail fills THUMBNAIL_SIZE the same way.
     */
    public static ContentValues getContentValues(
            Long id,
            String title,
            String description,
            Long dateCreated,
            Long dateUpdated,
            File data,
            File thumbnail,
            String backgroundPath,
            Short materialNum,
            Short onGoogleDrive,
            String googleDriveFileId,
            String googleDriveAccount) {
        ContentValues values = new ContentValues();

        if(id!=null && id != 0)
            values.put(Columns.ID, id);

        if(title != null)
            values.put(Columns.TITLE, title);

        if(description != null)
            values.put(Columns.DESCRIPTION, description);

        if(dateCreated != null)
            values.put(Columns.DATE_CREATED, dateCreated);

        if(dateUpdated != null)
            values.put(Columns.DATE_MODIFIED, dateUpdated);

        if(data != null) {
            values.put(Columns.DATA, data.getAbsolutePath());
            values.put(Columns.DATA_SIZE, data.length());
        }

        if(thumbnail != null) {
            values.put(Columns.THUMBNAIL, thumbnail.getAbsolutePath());
            values.put(Columns.THUMBNAIL_SIZE, thumbnail.length());
        }

        if(backgroundPath != null) {
            values.put(Columns.BACKGROUND_PATH, backgroundPath);
        }

        if(data != null) {
            values.put(Columns.BUCKET_ID, GalleryUtils.getBucketId(data.getParent()));
        }

        if(materialNum != null) {
            values.put(Columns.MATERIAL_NUM, materialNum);
        }

        if(onGoogleDrive != null) {
            values.put(Columns.ON_GOOGLE_DRIVE, onGoogleDrive);
        }

        if(googleDriveFileId != null) {
            values.put(Columns.GOOGLE_DRIVE_FILE_ID, googleDriveFileId);
        }

        if(googleDriveAccount != null) {
            values.put(Columns.GOOGLE_DRIVE_ACCOUNT, googleDriveAccount);
        }

        // Set on every call, so even an update stamps the row with the current engine version.
        values.put(Columns.STORE_ENGINE_VERSION, ENGINE_VERSION);

        return values;
    }
    /**
     * Writes all three drive columns of the row whose ID is id. A null file id or account stores
     * NULL, which both columns allow.
     */
    public void updateGoogleDriveProperties(long id, short place, String googleDriveFileId, String googleDriveAccount) {
        final ContentValues values = new ContentValues();
        values.put(Columns.ON_GOOGLE_DRIVE, place);
        values.put(Columns.GOOGLE_DRIVE_FILE_ID, googleDriveFileId);
        values.put(Columns.GOOGLE_DRIVE_ACCOUNT, googleDriveAccount);
        update(values, new MyArrayList<String>(Columns.ID).join(" = ? AND ") + " = ? "
                , new String[]{ Long.toString(id)});
    }

    /**
     * Reads every defined column of all rows in ID order; the selection 1 = 1 matches each row.
     * The cursor is closed in finally even if reading throws.
     */
    public void dumpAll() {
        Cursor cursor = query(columnDefinitions.keySet().toArray(new String[columnDefinitions.size()]),
                "1 = 1", null, Columns.ID);
        try {
            while(cursor.moveToNext()) {
                for(int i = 0; i < cursor.getColumnCount(); ++i) {
                    String.format("%s : %s",
                            cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Watches the table named by the base class field mTable.
     */
    public void registerContentObserver(ContentObserver observer) {
        registerContentObserver(mTable, observer);
    }
}
