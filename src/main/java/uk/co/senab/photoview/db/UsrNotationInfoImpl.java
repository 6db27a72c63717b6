/*
 * Stores a user's text notations in the SQLite table usr_input_text and tracks, in
 * usr_input_text_upload, what each one still needs uploaded, with both rows linked by the same id.
 * The writers (input, update, remove) change the text row and then set the tracking row's handle.
 * getUploadTextLocationInfo reads the tracking rows, fills each one from its text row, and marks
 * each row it collects with status 2. Rows are scoped by user, meeting, file, batch number paintNo
 * and page. Most methods catch and print exceptions, so callers get an empty or default result
 * rather than an error.
 */
package uk.co.senab.photoview.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.notation.NotationItem;
import uk.co.senab.photoview.notation.NotationLocation;

public class UsrNotationInfoImpl {

    /**
     * Every method runs its queries on this one database; the class never opens or closes it.
     */
    protected SQLiteDatabase db;

    public UsrNotationInfoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserts the text row under the caller-chosen id, then a tracking row with handle 0 and the
     * given status. The same inpId is returned even when an exception was caught.
     */
    public long input(String usrId, String meetingId, long inpId, int scale, float x, float y, String txt, int pageIndex, long paintNo, String fileId, int status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("meetingId", meetingId);
            cv.put("fileId", fileId);
            cv.put("paintNo", paintNo);
            cv.put("userId", usrId);
            cv.put("txt", txt);
            cv.put("page_index", pageIndex);
            cv.put("scale", scale);
            cv.put("x", x );
            cv.put("y", y );
            cv.put("id", inpId );
            db.insert("usr_input_text", null, cv);
            // Runs only if the text insert did not throw; the numeric id is turned into text for
            // the tracking row's id column.
            insertInputTextUpload(usrId, meetingId, inpId + "", status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inpId;
    }

    /**
     * The text changes only when id, user and file all match, but the tracking row is matched by
     * id alone. Its handle becomes 1 and its status is left as it was, so a status 0 row now
     * qualifies for upload as a modification.
     */
    public void update(String txt, String fileId, String userId, String id) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("txt", txt);
            db.update("usr_input_text", cv, "id=? and userId=? and fileId=?", new String[]{id, userId, fileId});
            updateInputTextUpload(id, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the text row and sets handle 2 on the tracking row. A status 0 row with handle 2 is
     * then skipped by getUploadTextLocationInfo. A status 1 row with handle 2 passes its filter,
     * but finds no text row, so nothing is collected.
     */
    public void remove(String inputId, String userId, String fileId, String paintNo) {
        try {
            db.delete("usr_input_text", "id=? and userId=? and fileId=? and paintNo=?", new String[]{inputId, userId, fileId, paintNo});
            updateInputTextUpload(inputId, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeUploadStatus(String inputId) {
        try {
            db.delete("usr_input_text_upload", "id=?", new String[]{inputId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both tables for one user and meeting, across all files and batches.
     */
    public void removeNotationData(String userId, String meetingId) {
        try {
            db.delete("usr_input_text", "userId=? and meetingId=?", new String[]{userId, meetingId});
            db.delete("usr_input_text_upload", "userId=? and meetingId=?", new String[]{userId, meetingId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every notation of the user in the file across all pages and batches, including scale
     * and page. The cursor is closed in finally, so a read error returns the rows gathered so far.
     */
    public List<NotationItem> notationTexts(String fileId, String userId) {
        Cursor cursor = null;
        List<NotationItem> inputs = new ArrayList<NotationItem>();
        try {
            try {
                cursor = db.rawQuery("select id,txt,page_index,x,y,scale from usr_input_text where userId=? and fileId=? ", new String[]{userId, fileId});
                while (cursor.moveToNext()) {
                    NotationItem input = new NotationItem();
                    input.id = cursor.getLong(cursor.getColumnIndex("id"));
                    input.text = cursor.getString(cursor.getColumnIndex("txt"));
                    input.x = cursor.getFloat(cursor.getColumnIndex("x"));
                    input.y = cursor.getFloat(cursor.getColumnIndex("y"));
                    input.scale = cursor.getInt(cursor.getColumnIndex("scale"));
                    input.pageIndex = cursor.getInt(cursor.getColumnIndex("page_index"));
                    input.fileId = fileId;
                    input.userId = userId;
                    inputs.add(input);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inputs;
    }

    /**
     * Narrows the query to one batch and page. Scale, fileId and userId are not read here, so
     * those fields keep NotationItem's defaults.
     */
    public List<NotationItem> notationTexts(String fileId, String userId, String paintNo, int pageIndex) {
        Cursor cursor = null;
        List<NotationItem> inputs = new ArrayList<NotationItem>();
        try {
            try {
                cursor = db.rawQuery("select id,txt,x,y from usr_input_text where userId=? and fileId=? and paintNo=? and page_index=?", new String[]{userId, fileId, paintNo, Integer.toString(pageIndex)});
                while (cursor.moveToNext()) {
                    NotationItem input = new NotationItem();
                    input.id = cursor.getLong(cursor.getColumnIndex("id"));
                    input.text = cursor.getString(cursor.getColumnIndex("txt"));
                    input.x = cursor.getFloat(cursor.getColumnIndex("x"));
                    input.y = cursor.getFloat(cursor.getColumnIndex("y"));
                    input.pageIndex = pageIndex;
                    inputs.add(input);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inputs;
    }

    /**
     * Same filter as the previous method, but only ids and positions are built.
     */
    public List<NotationLocation> notationLocation(String fileId, String userId, String paintNo, int pageIndex) {
        Cursor cursor = null;
        List<NotationLocation> inputs = new ArrayList<NotationLocation>();
        try {
            try {
                cursor = db.rawQuery("select id,x,y from usr_input_text where userId=? and fileId=? and paintNo=? and page_index=?", new String[]{userId, fileId, paintNo, Integer.toString(pageIndex)});
                while (cursor.moveToNext()) {
                    inputs.add(new NotationLocation(cursor.getLong(cursor.getColumnIndex("id")), cursor.getFloat(cursor.getColumnIndex("x")), cursor.getFloat(cursor.getColumnIndex("y"))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inputs;
    }

    /**
     * Returns the empty string when no row matches all five keys or when the query fails.
     */
    public String notationText(String fileId, String userId, String paintNo,  int pageIndex, long id) {
        Cursor cursor = null;
        String inputTxt = "";
        try {
            try {
                cursor = db.rawQuery("select txt from usr_input_text where userId=? and fileId=? and paintNo=? and page_index=? and id=?", new String[]{userId, fileId, paintNo, Integer.toString(pageIndex), Long.toString(id)});
                if (cursor.moveToFirst()) {
                    inputTxt = cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inputTxt;
    }

    /**
     * Changes only the handle; status is left alone.
     */
    private void updateInputTextUpload(String id, int handle) {
        ContentValues cv = new ContentValues();
        cv.put("handle", handle);
        db.update("usr_input_text_upload", cv, "id=?", new String[]{id});
    }

    /**
     * Every new tracking row starts with uploadId 0 and handle 0, which means upload.
     */
    private void insertInputTextUpload(String usrId, String meetingId, String inpId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("meetingId", meetingId);
        cv.put("userId", usrId);
        cv.put("uploadId", 0);
        cv.put("status", status);
        cv.put("id", inpId);
        cv.put("handle", 0);
        db.insert("usr_input_text_upload", null, cv);
    }


    /*
     * handle 文本上传动作：0.上传 1.修改 2.删除
     */
    public static class UploadTextLocation {
        /**
         * Copied from the tracking row's uploadId column.
         */
        public long uploadId;
        public int handle;
        public int status;
        /**
         * Holds the id, position, page, text and scale read from the text row.
         */
        public NotationItem location;
        public String meetingId;
        public String fileId;
        public String paintNo;
        /**
         * Read from the text row, as are fileId and paintNo.
         */
        public String usrId;
    }

    /**
     * Appends to the caller's list instead of returning one. The tracking query has no user or
     * file filter, but each text lookup is limited to the given user and file. Rows found there
     * are collected and immediately marked status 2 with handle 0, so a second call does not
     * return them again.
     */
    public synchronized void getUploadTextLocationInfo(List<UploadTextLocation> locations, String fileId, String userId) {
        Cursor cursor = null;
        Cursor cursorTxt = null;
        try {
            try {
                cursor = db.rawQuery("select uploadId,id,handle,meetingId,status from usr_input_text_upload where status=0 OR status=1", null);
                Log.e("tag", userId+","+ fileId+"获取需要上传的的条数cursor" +cursor.getCount());
                while (cursor.moveToNext()) {
                    UploadTextLocation location = new UploadTextLocation();
                    location.uploadId = cursor.getLong(0);
                    location.location = new NotationItem();
                    location.location.id = cursor.getLong(1);
                    location.handle = cursor.getInt(2);
                    location.status = cursor.getInt(4);
                    location.meetingId = cursor.getString(3);
                    // Example: status 0 with handle 1 passes, status 0 with handle 2 fails, status
                    // 1 with handle 0 fails, and status 1 with handle 2 passes.
                    if ((location.status == 1 && location.handle != 0) || (location.status == 0 && location.handle != 2)) {
                        cursorTxt = db.rawQuery(
                                "select x,y,page_index,userId,fileId,paintNo,txt,scale from usr_input_text "
                                        + "where id=? and userId=? and fileId=?",
                                new String[]{"" + location.location.id, userId, fileId});
                        // A count of 0 means another user or file, or a deleted text row. Such
                        // tracking rows are left unchanged for a later call.
                        if (cursorTxt.getCount() > 0) {
                            cursorTxt.moveToFirst();
                            location.location.x = cursorTxt.getFloat(0);
                            location.location.y = cursorTxt.getFloat(1);
                            location.location.pageIndex = cursorTxt.getInt(2);
                            location.usrId = cursorTxt.getString(3);
                            location.fileId = cursorTxt.getString(4);
                            location.paintNo = cursorTxt.getString(5);
                            location.location.text=cursorTxt.getString(6);
                            location.location.scale = cursorTxt.getInt(7);
                            Log.e("tag","获取需要上传的的条数cursor"+location.location.text);
                            locations.add(location);
                            // The row is marked as handled while it is being collected, before the
                            // caller has used the list.
                            updateUploadStauts(location.location.id + "");
                        }
                        cursorTxt.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (cursorTxt != null) {
                cursorTxt.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /*文本框批次更新*/
    public synchronized void updateFileBatch(String userId, String meetingId, String fileId, String paintNo) {
        // Gives every text row of this user, meeting and file the same paintNo, which merges them
        // into one batch. Exceptions are not caught here.
        ContentValues cv = new ContentValues();
        cv.put("paintNo", paintNo);
        db.update("usr_input_text", cv, "userId=? and meetingId=? and fileId=? ",
                new String[]{userId, meetingId, fileId});
    }

    /*status置为2，handle置为0*/
    public synchronized void updateUploadStauts(String id) {
        // Status 2 falls outside the status 0 or 1 query in getUploadTextLocationInfo, which calls
        // this method for each item it collects.
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", 2);
            cv.put("handle", 0);
            db.update("usr_input_text_upload", cv, "id=?", new String[]{id});
        } catch (Exception e) {

        }
    }

    /*更新文本框id*/
    public synchronized void updateId(String oldId, String newId) {
        // Both tables are changed so that the tracking row and the text row keep sharing one id.
        // If the first update throws, the second one is skipped.
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", newId);
            db.update("usr_input_text_upload", cv, "id=?", new String[]{oldId});
            db.update("usr_input_text", cv, "id=?", new String[]{oldId});
        } catch (Exception e) {

        }
    }

    /*status置为1，并设置handle*/
    public synchronized void updateUploadStauts(String id, int handle) {
        // With status 1, getUploadTextLocationInfo accepts any handle except 0, for example 1
        // (modify) or 2 (delete).
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            cv.put("handle", handle);
            db.update("usr_input_text_upload", cv, "id=?", new String[]{id});
        } catch (Exception e) {

        }
    }

    /**
     * Sets status 1 with handle 2, the delete action, which passes the status 1 filter of
     * getUploadTextLocationInfo. Exceptions are not caught here.
     */
    public synchronized void updateUploadFileStatus(String id) {
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        cv.put("handle", "2");
        db.update("usr_input_text_upload", cv, "id=?", new String[]{id});
    }


    /*获取最新批次的标记*/
    public synchronized String getNotationBatch(String userId, String meetingId) {
        Cursor cursor = null;
        String paintNo = "";
        // CAST sorts paintNo numerically, so "10" comes before "9", which plain text order would
        // reverse; only the first row is read. With no rows the result stays the empty string.
        cursor = db.rawQuery("select paintNo from usr_input_text where userId=? and meetingId=? ORDER BY CAST(`paintNo` AS DECIMAL) desc", new String[]{userId, meetingId});
        if (cursor.moveToNext()) {
            paintNo = cursor.getString(cursor.getColumnIndex("paintNo"));
        }
        cursor.close();
        return paintNo;
    }

    /*获取最新批次的标记*/
    public synchronized String getNotationBatch(String userId, String meetingId, String fileId) {
        Cursor cursor = null;
        String paintNo = "";
        // Same as the two-argument version, limited to a single file.
        cursor = db.rawQuery("select paintNo from usr_input_text where userId=? and meetingId=? and fileId=? ORDER BY CAST(`paintNo` AS DECIMAL) desc", new String[]{userId, meetingId, fileId});
        Log.e ("tag", cursor.getCount()+"paintNo" );
        if (cursor.moveToNext()) {
            paintNo=cursor.getString(cursor.getColumnIndex("paintNo"));
            Log.e ("tag", paintNo+"paintNo" );
        }else{
            Log.e ("tag", ""+"paintNo" );
        }
        cursor.close();
        return paintNo;
    }
}
