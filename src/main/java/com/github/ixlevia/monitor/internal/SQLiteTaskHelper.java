/*
 * Keeps a queue of upload tasks in one SQLite table and returns rows as immutable UploadTaskRow
 * snapshots. insertTask adds a row as pending with zero retries, queryPending and hasPending find
 * work oldest first, and updateState, incrementRetry and the delete methods change rows by id or
 * by path. Any schema version change, up or down, drops the table and creates it again, so stored
 * tasks do not survive it. Each database method catches Throwable, logs it and returns a fallback
 * (-1, 0, false, null or an empty list) instead of throwing.
 */
package com.github.ixlevia.monitor.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteTaskHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ad_material_monitor.db";
    /**
     * 版本号：当前 DB 结构版本。
     */
    private static final int VERSION = 3;

    /**
     * The names below are joined directly into SQL strings, so each must stay a plain SQLite
     * identifier.
     */
    static final String TABLE = "upload_tasks";
    static final String COL_ID = "id";
    static final String COL_TASK_ID = "task_id";
    static final String COL_AD_SHOW_ID = "ad_show_id";
    static final String COL_LOCAL_PATH = "local_path";
    static final String COL_STATE = "state";
    static final String COL_RETRY = "retry_count";
    static final String COL_CREATED = "created_at";
    static final String COL_AD_JSON = "ad_info_json";
    static final String COL_IMAGE_HASH = "image_hash";
    static final String COL_REQUEST_TIME_MS = "request_time_ms";
    static final String COL_FILL_TIME_MS = "fill_time_ms";
    static final String COL_SHOW_TIME_MS = "show_time_ms";
    static final String COL_LAST_ERR = "last_error";
    static final String COL_STYLE = "style_name";
    static final String COL_IMAGE_URL = "image_url";

    /**
     * Only STATE_PENDING is ever queried here; insertTask always writes it, and the other states
     * reach a row only through updateState.
     */
    public static final int STATE_PENDING = 0;
    public static final int STATE_SUCCESS = 1;
    /** 终态失败。 */
    public static final int STATE_FAILED_FINAL = 2;

    public SQLiteTaskHelper(Context context) {
        // The application context is passed on, so the helper does not keep a shorter-lived
        // context such as an Activity alive.
        super(context.getApplicationContext(), DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createUploadTasksTable(db);
    }

    private static void createUploadTasksTable(SQLiteDatabase db) {
        // task_id is UNIQUE, so a second task with the same id can't be stored. last_error is the
        // only nullable column. The DEFAULT values apply only when an insert leaves a column out,
        // and insertTask always sets every column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_TASK_ID + " TEXT NOT NULL UNIQUE,"
                + COL_AD_SHOW_ID + " TEXT NOT NULL,"
                + COL_LOCAL_PATH + " TEXT NOT NULL,"
                + COL_STATE + " INTEGER NOT NULL,"
                + COL_RETRY + " INTEGER NOT NULL,"
                + COL_CREATED + " INTEGER NOT NULL,"
                + COL_AD_JSON + " TEXT NOT NULL,"
                + COL_IMAGE_HASH + " TEXT NOT NULL DEFAULT '',"
                + COL_REQUEST_TIME_MS + " INTEGER NOT NULL,"
                + COL_FILL_TIME_MS + " INTEGER NOT NULL,"
                + COL_SHOW_TIME_MS + " INTEGER NOT NULL,"
                + COL_STYLE + " TEXT NOT NULL DEFAULT 'SPLASH',"
                + COL_IMAGE_URL + " TEXT NOT NULL DEFAULT '',"
                + COL_LAST_ERR + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old and new versions are ignored, so going from any version to any other discards every
        // pending task.
        recreateUploadTasksTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateUploadTasksTable(db);
    }

    /** 删除并重建 upload_tasks 表。 */
    private static void recreateUploadTasksTable(SQLiteDatabase db) {
        try {
            // The drop must come first, because CREATE TABLE IF NOT EXISTS would otherwise keep
            // the old columns.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            createUploadTasksTable(db);
        } catch (Throwable t) {
            LogUtil.e(LogUtil.SCOPE_DB, "onUpgrade recreate failed", t);
        }
    }

    /**
     * @return &gt;0 成功，-1 失败
     */
    public long insertTask(String taskId, String adShowId, String localPath, String adInfoJson,
                           long requestTimeMs, long fillTimeMs, long showTimeMs, String styleName,
                           String imageUrl) {
        try {
            // Returns the new row id. taskId, localPath and adInfoJson are stored as given, while
            // null adShowId, styleName and imageUrl are replaced so the NOT NULL columns accept
            // them.
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_TASK_ID, taskId);
            cv.put(COL_AD_SHOW_ID, adShowId != null ? adShowId : "");
            cv.put(COL_LOCAL_PATH, localPath);
            cv.put(COL_STATE, STATE_PENDING);
            cv.put(COL_RETRY, 0);
            // created_at is wall-clock milliseconds, and queryPending orders by it.
            cv.put(COL_CREATED, System.currentTimeMillis());
            cv.put(COL_AD_JSON, adInfoJson);
            cv.put(COL_IMAGE_HASH, "");
            cv.put(COL_REQUEST_TIME_MS, requestTimeMs);
            cv.put(COL_FILL_TIME_MS, fillTimeMs);
            cv.put(COL_SHOW_TIME_MS, showTimeMs);
            cv.put(COL_STYLE, styleName != null ? styleName : "SPLASH");
            cv.put(COL_IMAGE_URL, imageUrl != null ? imageUrl : "");
            cv.putNull(COL_LAST_ERR);
            // Under CONFLICT_IGNORE, a row that breaks UNIQUE or NOT NULL is skipped without an
            // exception, and the existing row with that task_id stays as it was.
            return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "insertTask failed", t);
            return -1;
        }
    }

    public List<UploadTaskRow> queryPending(int limit) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            List<UploadTaskRow> out = new ArrayList<>();
            // Pending rows come back oldest first, and limit becomes the SQL LIMIT, so with limit
            // 20 and 35 pending rows the first 20 created are returned.
            Cursor c = db.query(TABLE, null,
                    COL_STATE + "=?",
                    new String[]{String.valueOf(STATE_PENDING)},
                    null, null,
                    COL_CREATED + " ASC",
                    String.valueOf(limit));
            try {
                while (c.moveToNext()) {
                    out.add(rowFromCursor(c));
                }
            } finally {
                // The finally block closes the cursor even when rowFromCursor throws on a missing
                // column.
                c.close();
            }
            return out;
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "queryPending failed", t);
            // An error and an empty queue both give an empty list, so callers can't tell them
            // apart.
            return new ArrayList<>();
        }
    }

    /** 仅判断是否存在待发送任务。 */
    public boolean hasPending() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // LIMIT 1 lets SQLite stop at the first pending row instead of counting them all.
            Cursor c = db.rawQuery(
                    "SELECT 1 FROM " + TABLE + " WHERE " + COL_STATE + "=? LIMIT 1",
                    new String[]{String.valueOf(STATE_PENDING)});
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "hasPending failed", t);
            return false;
        }
    }

    public void updateState(long id, int state, String lastError) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(COL_STATE, state);
            // A null lastError leaves the earlier error text in place rather than clearing it.
            if (lastError != null) {
                cv.put(COL_LAST_ERR, lastError);
            }
            // An unknown id matches no row, and nothing is reported.
            db.update(TABLE, cv, COL_ID + "=?", new String[]{String.valueOf(id)});
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "updateState failed id=" + id, t);
        }
    }

    public void incrementRetry(long id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The increment happens inside one SQL statement, so there is no separate read and
            // write in Java for concurrent callers to interleave.
            db.execSQL("UPDATE " + TABLE + " SET " + COL_RETRY + "=" + COL_RETRY + "+1 WHERE "
                    + COL_ID + "=?", new String[]{String.valueOf(id)});
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "incrementRetry failed id=" + id, t);
        }
    }

    public int getRetryCount(long id) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[]{COL_RETRY}, COL_ID + "=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // Returns the stored count. A missing row or an error both fall through to 0.
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "getRetryCount failed id=" + id, t);
        }
        return 0;
    }

    public void deleteTask(long id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE, COL_ID + "=?", new String[]{String.valueOf(id)});
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "deleteTask failed id=" + id, t);
        }
    }

    /** 移除所有指向该本地路径的任务。 */
    public int deleteByLocalPath(String localPath) {
        // Null or empty paths return 0 before the database is touched. Otherwise the result is the
        // number of rows deleted with exactly this local_path, in any state.
        if (localPath == null || localPath.length() == 0) {
            return 0;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            return db.delete(TABLE, COL_LOCAL_PATH + "=?", new String[]{localPath});
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "deleteByLocalPath failed", t);
            return 0;
        }
    }

    /**
     * @return 已存在 pending 时返回该行；否则 null（可直接 insert）
     */
    public UploadTaskRow findPendingByTaskId(String taskId) {
        if (taskId == null || taskId.length() == 0) {
            return null;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only a row that has this task_id and is still pending matches. A row with the same
            // task_id in any other state gives null.
            Cursor c = db.query(
                    TABLE,
                    null,
                    COL_TASK_ID + "=? AND " + COL_STATE + "=?",
                    new String[]{taskId, String.valueOf(STATE_PENDING)},
                    null,
                    null,
                    null);
            try {
                if (c.moveToFirst()) {
                    return rowFromCursor(c);
                }
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "findPendingByTaskId failed", t);
        }
        return null;
    }

    /**
     * Unlike findPendingByTaskId, this matches a row in any state and does not check for a null or
     * empty id. Any failure is logged and gives null.
     */
    UploadTaskRow findByTaskId(String taskId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, null,
                    COL_TASK_ID + "=?",
                    new String[]{taskId},
                    null, null, null);
            try {
                if (c.moveToFirst()) {
                    return rowFromCursor(c);
                }
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            LogUtil.w(LogUtil.SCOPE_DB, "findByTaskId failed", t);
        }
        return null;
    }

    /**
     * Returns def when the column is missing from the cursor or its value is SQL NULL.
     */
    private static long getLongCompat(Cursor c, String col, long def) {
        int idx = c.getColumnIndex(col);
        return idx >= 0 && !c.isNull(idx) ? c.getLong(idx) : def;
    }

    /**
     * Returns def for a missing column, SQL NULL, or a null string from the cursor.
     */
    private static String getStringCompat(Cursor c, String col, String def) {
        int idx = c.getColumnIndex(col);
        if (idx < 0 || c.isNull(idx)) {
            return def;
        }
        String s = c.getString(idx);
        return s != null ? s : def;
    }

    private static UploadTaskRow rowFromCursor(Cursor c) {
        // A missing or NULL style column gives "SPLASH", the same fallback insertTask writes for a
        // null styleName.
        String style = "SPLASH";
        int idxStyle = c.getColumnIndex(COL_STYLE);
        if (idxStyle >= 0 && !c.isNull(idxStyle)) {
            style = c.getString(idxStyle);
        }
        long show = getLongCompat(c, COL_SHOW_TIME_MS, 0L);
        long req = getLongCompat(c, COL_REQUEST_TIME_MS, 0L);
        long fill = getLongCompat(c, COL_FILL_TIME_MS, 0L);
        // Zero request or fill times fall back to the show time; for example request 0, fill 1500,
        // show 2000 gives request 2000 and fill 1500.
        if (req == 0L) {
            req = show;
        }
        if (fill == 0L) {
            fill = show;
        }
        int idxImg = c.getColumnIndex(COL_IMAGE_URL);
        String imgUrl = "";
        if (idxImg >= 0 && !c.isNull(idxImg)) {
            imgUrl = c.getString(idxImg);
            if (imgUrl == null) {
                imgUrl = "";
            }
        }
        String taskId = getStringCompat(c, COL_TASK_ID, "");
        String adShowId = getStringCompat(c, COL_AD_SHOW_ID, "");
        // The columns without a default use getColumnIndexOrThrow, so if one is missing an
        // IllegalArgumentException is thrown and the calling method's catch turns it into its
        // fallback.
        return new UploadTaskRow(
                c.getLong(c.getColumnIndexOrThrow(COL_ID)),
                taskId,
                adShowId,
                c.getString(c.getColumnIndexOrThrow(COL_LOCAL_PATH)),
                c.getInt(c.getColumnIndexOrThrow(COL_STATE)),
                c.getInt(c.getColumnIndexOrThrow(COL_RETRY)),
                c.getLong(c.getColumnIndexOrThrow(COL_CREATED)),
                c.getString(c.getColumnIndexOrThrow(COL_AD_JSON)),
                req,
                fill,
                show,
                style,
                imgUrl);
    }

    /**
     * Each instance holds a row's values as they were when read, and later updates to the table do
     * not change it.
     */
    public static final class UploadTaskRow {
        public final long id;
        public final String taskId;
        public final String adShowId;
        public final String localPath;
        public final int state;
        public final int retryCount;
        public final long createdAt;
        public final String adInfoJson;
        public final long requestTimeMs;
        public final long fillTimeMs;
        public final long showTimeMs;
        public final String styleName;
        public final String imageUrl;

        UploadTaskRow(long id, String taskId, String adShowId, String localPath, int state,
                      int retryCount, long createdAt, String adInfoJson,
                      long requestTimeMs, long fillTimeMs, long showTimeMs, String styleName,
                      String imageUrl) {
            this.id = id;
            // Null taskId, adShowId and imageUrl become empty strings, while localPath, adInfoJson
            // and styleName are kept as passed.
            this.taskId = taskId != null ? taskId : "";
            this.adShowId = adShowId != null ? adShowId : "";
            this.localPath = localPath;
            this.state = state;
            this.retryCount = retryCount;
            this.createdAt = createdAt;
            this.adInfoJson = adInfoJson;
            this.requestTimeMs = requestTimeMs;
            this.fillTimeMs = fillTimeMs;
            this.showTimeMs = showTimeMs;
            this.styleName = styleName;
            this.imageUrl = imageUrl != null ? imageUrl : "";
        }
    }
}
