/*
 * Abstract base for the app's SQLite helpers: it opens "paperless_phone.db" at schema version 4
 * through DatabaseContext, and gives subclasses delete-all and insert helpers that share one
 * static lock.
 */
package com.brilemex.paperless.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so every helper instance shares it and these writes run one at a time.
     */
    protected static final Lock dbLock = new ReentrantLock();

    public DatabaseHelper(Context context) {
        super(new DatabaseContext(context), "paperless_phone.db", null, 4);
    }

    /**
     * Creates no tables here, and onUpgrade below does nothing either.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //数据库升级时执行
    }

    protected boolean deleteAllRows(String tableName) {
        try {
            dbLock.lock();
            StringBuffer sql = new StringBuffer();
            // Builds, for example, "delete from notes;" with the table name inserted as given.
            sql.append("delete from ").append(tableName).append(";");
            System.out.println(sql);
            getWritableDatabase().execSQL(sql.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * True means only that no exception was thrown; the row id that insert returns is discarded.
     */
    protected boolean insertRow(String tablename, ContentValues cv) {
        try {
            dbLock.lock();
            getWritableDatabase().insert(tablename, null, cv);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("------insertData--------");
            return false;
        } finally {
            dbLock.unlock();
        }
    }

    @Override
    public void close() {
        getReadableDatabase().close();
    }
}
