/*
 * Context wrapper that gives SQLiteOpenHelper a database path under BASE_DIR/db on external
 * storage, creating the folder and an empty file when they are missing. DatabaseHelper builds its
 * helper on it, so every open goes through this path.
 */
package com.brilemex.paperless.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brilemex.paperless.app.App;

import java.io.File;
import java.io.IOException;

/**
 * 修改数据库的存储位置
 *
 */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File result = null;
        String  storageState = Environment.getExternalStorageState();

        // Only mounted external storage is used; any other state leaves result null.
        if(Environment.MEDIA_MOUNTED.equals(storageState)){

            String dbDirPath = App.BASE_DIR + "db";
            String dbFilePath = dbDirPath + "/" + name;

            File dirFile = new File(dbDirPath);

            //目录不存在，则创建目录
            if(!dirFile.exists()) {
                dirFile.mkdirs();
            } else {
                //如果存在的不是目录而是文件，则先删除，再创建目录
                if(!dirFile.isDirectory()) {
                    dirFile.delete();
                    dirFile.mkdirs();
                }
            }

            // The path is returned only if the file already exists or has just been created.
            boolean isFileCreateSuccess = false;
            File dbFile = new File(dbFilePath);
            if(!dbFile.exists()) {
                try {
                    isFileCreateSuccess = dbFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                isFileCreateSuccess = true;
            }

            if(isFileCreateSuccess) {
                result = dbFile;
            }
        }
        // Without external storage, or when the file cannot be made there, the app's own database folder is used.
        return result != null ? result : super.getDatabasePath(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Both overloads open the file at getDatabasePath(name) directly, so the caller's mode,
        // cursor factory and error handler are not passed on.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

}
