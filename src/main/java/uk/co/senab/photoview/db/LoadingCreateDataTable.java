/*
 * Creates the three tables that the notation code uses, in the database the manager currently
 * holds, so the manager must be opened first.
 */
package uk.co.senab.photoview.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 在给定数据库中建立笔记、笔记上传与笔迹三张表
 */
public class LoadingCreateDataTable {

    public void makeTable(Context context, DataBaseManager manager) {
        SQLiteDatabase db = manager.createWriteSQLite();
        // Each statement uses "if not exists", so running makeTable again leaves existing tables
        // and their rows as they are.
        db.execSQL("create table if not exists usr_input_text (id INTEGER, meetingId TEXT, fileId TEXT, paintNo TEXT, "
                + "userId TEXT, txt TEXT, page_index INTEGER, scale INTEGER, x REAL, y REAL)");
        db.execSQL("create table if not exists usr_input_text_upload (id INTEGER, meetingId TEXT, userId TEXT, "
                + "uploadId INTEGER, status INTEGER, handle INTEGER)");
        // Only this table has an autoincrement key. NotationTableDaoImpl orders strokes by that
        // key, so rows come back in the order they were inserted.
        db.execSQL("create table if not exists " + NotationTableDaoImpl.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fileId TEXT, page INTEGER, points TEXT, color INTEGER, width REAL, type INTEGER, type2 INTEGER, "
                + "extra1 TEXT, userId TEXT, compereId TEXT, extra2 TEXT, status TEXT)");
    }
}
