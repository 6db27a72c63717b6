/*
 * Reads and writes stroke rows in notation_table through the manager's current database handle.
 * Each insert stores one stroke as one row. The deletes remove either one user's page or a whole
 * file. Queries hand rows, in id order, to an IFindPurpose callback, which can stop early and is
 * then told how many rows it received. countStrokes counts rows with the same file, user and
 * status filter as the second findStrokes, without reading them.
 */
package uk.co.senab.photoview.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.senab.photoview.stroke.StrokeRecord;

/**
 * 笔迹表的读写. status "0": 本地笔迹, "1": 同屏中发送或收到的笔迹
 */
public class NotationTableDaoImpl {
    /**
     * Package-visible so that LoadingCreateDataTable creates the table under the same name.
     */
    static final String TABLE = "notation_table";
    private DataBaseManager manager;

    public NotationTableDaoImpl(DataBaseManager manager) {
        this.manager = manager;
    }

    public void insertNotation(String fileId, int page, String points, int color, float width, int type, int type2,
                               String extra1, String userId, String compereId, String extra2, String status) {
        ContentValues cv = new ContentValues();
        cv.put("fileId", fileId);
        cv.put("page", page);
        cv.put("points", points);
        cv.put("color", color);
        cv.put("width", width);
        cv.put("type", type);
        cv.put("type2", type2);
        cv.put("extra1", extra1);
        cv.put("userId", userId);
        cv.put("compereId", compereId);
        cv.put("extra2", extra2);
        cv.put("status", status);
        // The id comes from AUTOINCREMENT, so each new stroke sorts after earlier ones in find.
        manager.createWriteSQLite().insert(TABLE, null, cv);
    }

    /*删除该用户在该页的全部笔迹*/
    public void delete(String fileId, int page, String userId) {
        // The page is bound as text. The INTEGER affinity of the page column converts it back to a
        // number for the comparison.
        manager.createWriteSQLite().delete(TABLE, "fileId=? and page=? and userId=?",
                new String[]{fileId, Integer.toString(page), userId});
    }

    public void deleteAll(String fileId) {
        manager.createWriteSQLite().delete(TABLE, "fileId=?", new String[]{fileId});
    }

    /*按先后顺序读出该页的笔迹*/
    public void findStrokes(String fileId, int page, String userId, IFindPurpose purpose) {
        find("fileId=? and page=? and userId=?", new String[]{fileId, Integer.toString(page), userId}, purpose);
    }

    /*按先后顺序读出全部页中某状态的笔迹*/
    public void findStrokes(String fileId, String userId, String status, IFindPurpose purpose) {
        find("fileId=? and userId=? and status=?", new String[]{fileId, userId, status}, purpose);
    }

    public int countStrokes(String fileId, String userId, String status) {
        Cursor cursor = manager.createWriteSQLite().rawQuery("select count(*) from " + TABLE
                + " where fileId=? and userId=? and status=?", new String[]{fileId, userId, status});
        try {
            // count(*) yields one row even when nothing matches, e.g. 0 for an unknown file, so
            // the fallback covers only an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void find(String where, String[] args, IFindPurpose purpose) {
        SQLiteDatabase db = manager.createWriteSQLite();
        // Reads only the six columns that StrokeRecord holds. Ordering by id gives insertion
        // order.
        Cursor cursor = db.rawQuery("select id,points,color,type,width,page from " + TABLE + " where " + where
                + " order by id", args);
        int count = 0;
        try {
            while (cursor.moveToNext()) {
                StrokeRecord row = new StrokeRecord();
                row.rowId = cursor.getLong(0);
                row.points = cursor.getString(1);
                row.color = cursor.getInt(2);
                row.type = cursor.getInt(3);
                row.width = cursor.getFloat(4);
                row.page = cursor.getInt(5);
                // The count includes the row that made findRow return false, e.g. stopping on the
                // third row reports 3.
                count++;
                if (!purpose.findRow(row)) {
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        // Reached only if no findRow call threw. With no matching rows it reports 0.
        purpose.rowsFound(count);
    }
}
