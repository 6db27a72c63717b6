/*
 * Keeps one SQLite handle for a .db file under the app's files directory. open replaces any handle
 * already held, and callers read it through createWriteSQLite, which returns null before open or
 * after close.
 */
package uk.co.senab.photoview.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 打开应用目录下的数据库文件, 例如 "databases/<uid>/<docId>" 对应 files/databases/<uid>/<docId>.db
 */
public class DataBaseManager {
    private SQLiteDatabase database;

    public DataBaseManager() {
    }

    public synchronized void open(Context context, String path) {
        close();
        File file = new File(context.getFilesDir(), path + ".db");
        // The parent folders of the path must exist before the database file can be created in
        // them.
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    public synchronized SQLiteDatabase createWriteSQLite() {
        return database;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
