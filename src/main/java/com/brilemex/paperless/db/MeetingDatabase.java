/*
 * Keeps the meeting client's local data in SQLite: meetings, topics, documents, public-library
 * entries, chat messages, bookmarks, uploads and whiteboards. Insert and update methods fill
 * ContentValues with column names read from the DBAnnotation on each model field, via
 * getDbColumnName. They take the table name from the DBAnnotation on the model class. Query
 * methods turn cursor rows back into model objects, JSON or plain strings, and often append to a
 * list the caller passes in. Many methods hold the inherited dbLock around their statements.
 * Document downloads go through queryFirstDoc to pick the next document, updateDocStatus to record
 * progress and resetFailedDocs to queue failed ones again.
 */
package com.brilemex.paperless.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.model.DBAnnotation;
import com.brilemex.paperless.model.FileBookmark;
import com.brilemex.paperless.model.MeetingContext;
import com.brilemex.paperless.model.MeetingDoc;
import com.brilemex.paperless.model.MeetingManager;
import com.brilemex.paperless.model.MeetingServer;
import com.brilemex.paperless.model.MeetingTopic;
import com.brilemex.paperless.model.PublicDatabase;
import com.brilemex.paperless.model.UploadPaintData;
import com.brilemex.paperless.model.WebBookmark;
import com.brilemex.paperless.model.WhiteBoard;
import com.brilemex.paperless.model.WhiteBoardText;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class MeetingDatabase extends DatabaseHelper {

	private int count = 0;

	public MeetingDatabase(Context context) {
		super(context);
	}

	/**
	 * Creates every table with create-if-not-exists while holding dbLock, so calling it again
	 * leaves existing tables and their rows untouched. All statements share one try block, so an
	 * exception stops the tables that come after it from being created. The log records only
	 * whether the exception message mentions a refused downgrade.
	 */
	public void createTables() {

		try {
			dbLock.lock();

			SQLiteDatabase db = getWritableDatabase();
			// id is UNIQUE here, so a second row for the same meeting id is rejected by the
			// database. updateMeeting, updateMeetingStatus and the other t_meeting updates all
			// locate rows by this id.
			String sql = "create table if not exists t_meeting (" + "_id integer primary key autoincrement, " + "id varchar2 NOT NULL UNIQUE, " + "name varchar2 NOT NULL,  " + "meeting_room varchar2 NOT NULL, " + "meeting_status varchar2 NOT NULL,"
					+ "detail varchar2, meeting_record varchar2," + "participants varchar2, " + "message varchar2, " + "meeting_update varchar2, " + "meeting_secretary varchar(20)," + "room_name varchar2," + "time varchar2" + ");";
			db.execSQL(sql);

			sql = "create table if not exists t_upload (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "mid varchar(10) , " + "file_id varchar(20) , " + "topic_id varchar(20) , " + "user_name varchar(20), " + "type varchar(10), "
					+ "fileName varchar2" + ");";
			db.execSQL(sql);

			sql = "create table if not exists t_topic (" + "_id integer primary key autoincrement, " + "id varchar2 NOT NULL UNIQUE, " + "title varchar2 , " + "topic_access_did varchar2, " + "topic_order integer, " + "topic_process varchar(10), "
					+ "meeting_id varchar2 NOT NULL" + ");";
			db.execSQL(sql);

			// Unlike t_meeting and t_topic, t_doc has no UNIQUE constraint on id, so the same
			// document id can appear more than once. The by-id lookups below then read only the
			// first matching row. locate_path, info_update, is_collection, user_id, topic_id and
			// topic_meeting_id are NOT NULL, so an insert that leaves any of them null is
			// rejected.
			sql = "create table if not exists t_doc (" + "_id integer primary key autoincrement, " + "id varchar2 NOT NULL, " + "user_id varchar2 NOT NULL, " + "topic_id varchar2 NOT NULL, " + "topic_meeting_id varchar2 NOT NULL,"
					+ "topic_manager_id varchar2," + "file_name varchar," + "file_convert_size varchar2," + "file_convert_name varchar2," + "file_convert_folder varchar2," + "file_convert_status varchar2," + "file_convert_num varchar(20), "
					+ "file_type varchar," + "file_order integer, " + "file_classify varchar, " + "locate_path varchar2 NOT NULL, " + "info_update varchar2 NOT NULL, " + "is_collection varchar(20) NOT NULL," + "download_time varchar,"
					+ "read_status varchar(10), " + "download_status varchar2" + ");";
			db.execSQL(sql);

			// This table uses id as its autoincrement key instead of _id, and updates find rows by
			// doc_id.
			sql = "create table if not exists p_database (" + "id integer primary key autoincrement, " + "doc_id varchar2 NOT NULL, " + "doc_pid varchar2 NOT NULL," + "doc_uid varchar2 NOT NULL," + "download_status varchar2 NOT NULL," + "doc_title varchar2 NOT NULL,"
					+ "doc_level varchar2 NOT NULL," + "doc_rpath varchar2 ," + "doc_size varchar2 ," + "locate_path varchar2 ," + "doc_is_dir varchar2 NOT NULL" + ");";
			db.execSQL(sql);

			sql = "create table if not exists t_collection (" + "_id integer primary key autoincrement, " + "id varchar2 NOT NULL, " + "user_id varchar2 NOT NULL, " + "topic_id varchar2 NOT NULL, " + "topic_meeting_id varchar2 NOT NULL,"
					+ "topic_manager_id varchar2," + "file_name varchar," + "file_convert_size varchar2," + "file_convert_name varchar2," + "file_convert_folder varchar2," + "file_convert_status varchar2," + "file_convert_num varchar(20), "
					+ "file_type varchar," + "file_classify varchar, " + "locate_path varchar2 NOT NULL, " + "info_update varchar2 NOT NULL, " + "is_collection varchar(20) NOT NULL," + "download_time varchar, " + "download_status varchar2"
					+ ");";
			db.execSQL(sql);

			sql = "create table if not exists t_server (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "mid varchar(10) , " + "user_name varchar(20), " + "time varchar(20), " + "type varchar(2), " + "server varchar2"
					+ ");";
			db.execSQL(sql);

			// One table holds more than one kind of bookmark, told apart by type.
			// queryFileBookmarks reads only rows whose type is "fileBookmark".
			sql = "create table if not exists t_bookmark (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "file_id varchar(10), " + "type varchar(10), " + "mid varchar(10) , " + "content varchar2, " + "time varchar(10), "
					+ "page integer" + ");";
			db.execSQL(sql);

			sql = "create table if not exists t_web_bookmark (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "content varchar2, " + "time varchar2, " + "url varchar2" + ");";
			db.execSQL(sql);

			sql = "create table if not exists t_white_board (" + "_id integer primary key autoincrement, " + "uid varchar2, " + "name varchar2, " + "meetingId varchar2, " + "path varchar2" + ");";
			db.execSQL(sql);

			// insertWhiteBoardText writes only txt, x, y, fileName, userId and meetingId, so
			// paintNo, page_index and scale stay null for rows it adds.
			sql = "create table if not exists white_board_text(" + "_id integer primary key autoincrement, " + "meetingId varchar," + "fileName varchar," + "paintNo varchar," + "userId varchar," + "txt varchar2," + "page_index int," + "scale int,"
					+ "x int," + "y int)";
			db.execSQL(sql);

		} catch (Exception exception) {
			// Logs only a true/false flag showing whether the failure text contains the downgrade
			// message that SQLiteOpenHelper uses when it refuses to open a newer database file.
			Log.e("Tag", "SQLiteException2" + exception.toString().contains("Can't downgrade database from"));
		} finally {
			dbLock.unlock();
		}

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Sets the stored version to the lower number and leaves the schema as it is. Without this
		// override, SQLiteOpenHelper's default onDowngrade throws, and an older build could not
		// open a database written by a newer one.
		db.setVersion(newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("tag", oldVersion + "数据库更新" + newVersion);
		// Each step also runs for the versions before it, so an upgrade from version 1 runs all
		// three steps, and an upgrade from 2 runs the t_upload and t_doc steps.
		if (oldVersion == 1) {
			db.execSQL("create table if not exists t_server (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "mid varchar(10) , " + "user_name varchar(20), " + "time varchar(20), " + "type varchar(2), " + "server varchar2"
					+ ");");
		}
		if (oldVersion <= 2) {
			db.execSQL("create table if not exists t_upload (" + "_id integer primary key autoincrement, " + "uid varchar(10), " + "mid varchar(10) , " + "file_id varchar(20) , " + "topic_id varchar(20) , " + "user_name varchar(20), "
					+ "type varchar(10), " + "fileName varchar2" + ");");
		}
		if (oldVersion <= 3) {
			// Adds file_order to an existing t_doc, because queryTopicDocs and
			// queryTopicDocsExcept sort on it and the document insert and update write it. The
			// create-if-not-exists that follows has no effect when t_doc already exists.
			db.execSQL("ALTER TABLE t_doc ADD COLUMN file_order integer");
			db.execSQL("create table if not exists t_doc (" + "_id integer primary key autoincrement, " + "id varchar2 NOT NULL, " + "user_id varchar2 NOT NULL, " + "topic_id varchar2 NOT NULL, " + "topic_meeting_id varchar2 NOT NULL,"
					+ "topic_manager_id varchar2," + "file_name varchar," + "file_convert_size varchar2," + "file_convert_name varchar2," + "file_convert_folder varchar2," + "file_convert_status varchar2," + "file_convert_num varchar(20), "
					+ "file_type varchar," + "file_classify varchar, " + "locate_path varchar2 NOT NULL, " + "info_update varchar2 NOT NULL, " + "is_collection varchar(20) NOT NULL," + "download_time varchar,"
					+ "read_status varchar(10), " + "download_status varchar2" + ");");
		}

	}

	/**
	 * 插入会议
	 *
	 * @param meeting
	 * @return
	 */
	public boolean insertMeeting(MeetingManager meeting) {
		// Writes ten meeting columns. participants and message are not written here; only
		// updateMeetingParticipants and updateMeetingMessage set them.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = meeting.getClass();
			initialValues.put(getDbColumnName(cls, "id"), meeting.id);
			initialValues.put(getDbColumnName(cls, "room_name"), meeting.room_name);
			initialValues.put(getDbColumnName(cls, "name"), meeting.name);
			initialValues.put(getDbColumnName(cls, "meeting_secretary"), meeting.meeting_secretary);
			initialValues.put(getDbColumnName(cls, "detail"), meeting.detail);
			initialValues.put(getDbColumnName(cls, "time"), meeting.time);
			initialValues.put(getDbColumnName(cls, "meeting_update"), meeting.meeting_update);
			initialValues.put(getDbColumnName(cls, "meeting_status"), meeting.meeting_status);
			initialValues.put(getDbColumnName(cls, "meeting_record"), meeting.meeting_record);
			initialValues.put(getDbColumnName(cls, "meeting_room"), meeting.meeting_room);
		} catch (NoSuchFieldException e) {
			// If a field lookup fails, the stack trace is printed and the row is still inserted
			// with the columns gathered before the failure. Every insert method below follows the
			// same pattern.
			e.printStackTrace();
		}
		Log.e("tag", "meeting.name" + meeting.name);
		// The table name comes from the class-level DBAnnotation. A model class without that
		// annotation makes getAnnotation return null, and the call to value() then throws.
		return insertRow(meeting.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 插入网页收藏
	 *
	 * @param webBookmark
	 * @return
	 */
	public boolean insertWebBookmark(WebBookmark webBookmark) {
		// Saves one web bookmark for a user. queryWebBookmarks reads it back by uid.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = webBookmark.getClass();

			initialValues.put(getDbColumnName(cls, "url"), webBookmark.url);
			initialValues.put(getDbColumnName(cls, "content"), webBookmark.content);
			initialValues.put(getDbColumnName(cls, "time"), webBookmark.time);
			initialValues.put(getDbColumnName(cls, "uid"), webBookmark.uid);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(webBookmark.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 插入聊天记录
	 *
	 * @param server
	 * @return
	 */
	public boolean insertServer(MeetingServer server) {
		// The autoincrement _id that this row receives is what queryServers later returns as
		// MeetingServer.id. Callers pass that value back to updateServerType to change the message
		// type.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = server.getClass();
			initialValues.put(getDbColumnName(cls, "uid"), server.uid);
			initialValues.put(getDbColumnName(cls, "mid"), server.mid);
			initialValues.put(getDbColumnName(cls, "time"), server.time);
			initialValues.put(getDbColumnName(cls, "type"), server.type);
			initialValues.put(getDbColumnName(cls, "userName"), server.userName);
			initialValues.put(getDbColumnName(cls, "msg"), server.msg);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(server.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 修改聊天消息类型
	 *
	 * @param uid
	 * @param mid
	 * @param id
	 * @param type
	 */
	public void updateServerType(String uid, String mid, String id, String type) {
		// Changes only a row whose meeting id, user id and row _id all match. If nothing matches,
		// the table is left as it was.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("type", type);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_server", values, "mid = ? and uid=? and _id=?", new String[] { mid, uid, id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 插入公共数据库
	 *
	 * @param publicDatabase
	 * @return
	 */
	public boolean insertPublicDatabase(PublicDatabase publicDatabase) {
		// Stores one public-library entry. updatePublicDatabaseStatus later changes its
		// download_status by doc_id.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = publicDatabase.getClass();
			initialValues.put(getDbColumnName(cls, "doc_id"), publicDatabase.doc_id);
			initialValues.put(getDbColumnName(cls, "doc_uid"), publicDatabase.doc_uid);
			initialValues.put(getDbColumnName(cls, "doc_pid"), publicDatabase.doc_pid);
			initialValues.put(getDbColumnName(cls, "doc_title"), publicDatabase.doc_title);
			initialValues.put(getDbColumnName(cls, "doc_size"), publicDatabase.doc_size);
			initialValues.put(getDbColumnName(cls, "doc_rpath"), publicDatabase.doc_rpath);
			initialValues.put(getDbColumnName(cls, "doc_is_dir"), publicDatabase.doc_is_dir);
			initialValues.put(getDbColumnName(cls, "doc_level"), publicDatabase.doc_level);
			initialValues.put(getDbColumnName(cls, "locate_path"), publicDatabase.locate_path);
			initialValues.put(getDbColumnName(cls, "download_status"), publicDatabase.download_status);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(publicDatabase.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 插入书签
	 *
	 * @param fileBookmark
	 * @return
	 */
	public boolean insertFileBookmark(FileBookmark fileBookmark) {
		// page is stored in the integer page column, which queryFileBookmarks reads back with
		// getInt.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = fileBookmark.getClass();
			initialValues.put(getDbColumnName(cls, "uid"), fileBookmark.uid);
			initialValues.put(getDbColumnName(cls, "fileId"), fileBookmark.fileId);
			initialValues.put(getDbColumnName(cls, "time"), fileBookmark.time);
			initialValues.put(getDbColumnName(cls, "page"), fileBookmark.page);
			initialValues.put(getDbColumnName(cls, "type"), fileBookmark.type);
			initialValues.put(getDbColumnName(cls, "mid"), fileBookmark.mid);
			initialValues.put(getDbColumnName(cls, "content"), fileBookmark.content);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(fileBookmark.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 删除书签 保证书签是被删除的
	 *
	 * @param fileId
	 * @param uid
	 * @param page
	 */
	public void deleteBookmark(String fileId, String uid, String page) {
		// Removes every bookmark row for this file, user and page, whatever its type or meeting.
		// page arrives as text but is compared with an integer column, so SQLite converts it
		// first: "3" matches a stored 3.
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		db.delete("t_bookmark", "uid=? and file_id=? and page=?", new String[] { uid, fileId, page });
		dbLock.unlock();
	}

	/**
	 * 查询文件存储路径
	 *
	 * @param docId
	 * @return
	 */
	public String getLocatePath(String docId) {
		// Runs without dbLock. It returns "" when no row matches or the query fails. With
		// duplicate document ids it uses the first row only.
		Cursor cursor = null;
		String locatePath = "";
		try {
			cursor = getReadableDatabase().rawQuery("select * from t_doc where id=? ", new String[] { docId });
			Log.e("tag", "推送的视频" + cursor.getCount());
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				locatePath = cursor.getString(cursor.getColumnIndex("locate_path"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return locatePath;
	}

	/**
	 * 查询白板文字
	 *
	 * @param meetingId
	 * @param userId
	 * @param fileName
	 * @param whiteBoardTexts
	 */
	public void queryWhiteBoardTexts(String meetingId, String userId, String fileName, List<WhiteBoardText> whiteBoardTexts) {
		// Appends to the caller's list without clearing it, so calling it twice on the same list
		// loads each text twice. Every loaded text is given type 1. Its id comes from _id, the key
		// that deleteWhiteBoardText and updateWhiteBoardText match on.
		dbLock.lock();
		Cursor cursor = getReadableDatabase().rawQuery("select*from white_board_text where meetingId=? and userId=? and fileName=?", new String[] { meetingId, userId, fileName });
		Log.e("tag", cursor.getCount() + "queryWhiteBoardTex" + meetingId + userId + fileName);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				WhiteBoardText whiteBoardText = new WhiteBoardText();
				whiteBoardText.x = cursor.getInt(cursor.getColumnIndex("x"));
				whiteBoardText.y = cursor.getInt(cursor.getColumnIndex("y"));
				whiteBoardText.txt = cursor.getString(cursor.getColumnIndex("txt"));
				whiteBoardText.id = cursor.getInt(cursor.getColumnIndex("_id"));

				whiteBoardText.type = 1;

				whiteBoardTexts.add(whiteBoardText);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		dbLock.unlock();
	}

	/**
	 * 插入白板
	 *
	 * @param whiteBoard
	 * @return
	 */
	public boolean insertWhiteBoard(WhiteBoard whiteBoard) {
		// Saves one whiteboard record for a user and meeting. queryWhiteBoards reads it back and
		// deleteWhiteBoard removes it by name.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = whiteBoard.getClass();
			initialValues.put(getDbColumnName(cls, "uid"), whiteBoard.uid);
			initialValues.put(getDbColumnName(cls, "meetingId"), whiteBoard.meetingId);
			initialValues.put(getDbColumnName(cls, "path"), whiteBoard.path);
			initialValues.put(getDbColumnName(cls, "name"), whiteBoard.name);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(whiteBoard.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);

	}

	/**
	 * 插入白板文字
	 *
	 * @param whiteBoardText
	 * @return
	 */
	public boolean insertWhiteBoardText(WhiteBoardText whiteBoardText, String userId, String meetingId) {
		// userId and meetingId come in as parameters rather than model fields, so they are stored
		// under literal column names instead of annotation lookups. fileName is the key
		// queryWhiteBoardTexts filters on together with them.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = whiteBoardText.getClass();
			initialValues.put(getDbColumnName(cls, "x"), whiteBoardText.x);
			initialValues.put(getDbColumnName(cls, "y"), whiteBoardText.y);
			initialValues.put(getDbColumnName(cls, "txt"), whiteBoardText.txt);
			initialValues.put(getDbColumnName(cls, "fileName"), whiteBoardText.fileName);
			initialValues.put("userId", userId);
			initialValues.put("meetingId", meetingId);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(whiteBoardText.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * Clears the list first and then adds boards newest first, because rows come back in
	 * descending _id order.
	 */
	public void queryWhiteBoards(String meetingId, String uid, List<WhiteBoard> whiteBoards) {
		whiteBoards.clear();
		dbLock.lock();
		Cursor cursor = getReadableDatabase().rawQuery("select*from t_white_board where meetingId=? and uid=? ORDER BY _id DESC", new String[] { meetingId, uid });
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				WhiteBoard whiteBoard = new WhiteBoard();
				whiteBoard.uid = cursor.getString(cursor.getColumnIndex("uid"));
				whiteBoard.meetingId = cursor.getString(cursor.getColumnIndex("meetingId"));
				whiteBoard.path = cursor.getString(cursor.getColumnIndex("path"));
				whiteBoard.name = cursor.getString(cursor.getColumnIndex("name"));
				whiteBoards.add(whiteBoard);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		dbLock.unlock();
	}

	/**
	 * 删除白板文字
	 *
	 * @param id
	 */
	public void deleteWhiteBoardText(String id) {
		// Deletes by row _id. The id is passed as text and matched against the integer primary
		// key.
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		db.delete("white_board_text", "_id=?", new String[] { id });
		dbLock.unlock();

	}

	/**
	 * Matches on name alone, so boards with that name are removed for every user and meeting.
	 */
	public void deleteWhiteBoard(String name) {
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		db.delete("t_white_board", "name=?", new String[] { name });
		dbLock.unlock();
	}

	/**
	 * 更新白板文字
	 *
	 * @param id
	 * @param content
	 */

	public void updateWhiteBoardText(String id, String content) {
		// Replaces only the txt of one text item. Its position and file stay unchanged.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("txt", content);
			SQLiteDatabase db = getWritableDatabase();
			db.update("white_board_text", values, "_id = ?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 查询书签
	 *
	 * @param fileId
	 * @param uid
	 * @param mid
	 * @param fileBookmarks
	 */
	public void queryFileBookmarks(String fileId, String uid, String mid, List<FileBookmark> fileBookmarks) {
		// Clears the list, then loads this user's file bookmarks for one file in one meeting. mid
		// and type are used only to filter and are not copied onto the returned objects.
		fileBookmarks.clear();
		dbLock.lock();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_bookmark where file_id=? and uid=? and mid=? and type=?", new String[] { fileId, uid, mid, "fileBookmark" });
		FileBookmark fileBookmark = null;
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				fileBookmark = new FileBookmark();
				fileBookmark.uid = cursor.getString(cursor.getColumnIndex("uid"));
				fileBookmark.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
				fileBookmark.page = cursor.getInt(cursor.getColumnIndex("page"));
				fileBookmark.time = cursor.getString(cursor.getColumnIndex("time"));
				fileBookmark.content = cursor.getString(cursor.getColumnIndex("content"));
				Log.e("tag", fileBookmark.time + "Log FileBookmark" + fileBookmark.content);
				fileBookmarks.add(fileBookmark);
			}
		}
		dbLock.unlock();
	}

	/**
	 * 获取涂改文件类型
	 *
	 * @param fileId
	 * @param uid
	 * @return
	 */
	public String getUploadType(String fileId, String uid) {
		// Returns the type of the first upload row for this file and user. It returns "0" when
		// there is no such row or the query fails.
		String type = "0";
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select*from t_upload where file_id=? and uid=?", new String[] { fileId, uid });
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				type = cursor.getString(cursor.getColumnIndex("type"));
			}
		} catch (Exception e) {
			// 查询失败时返回默认类型
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return type;
	}

	/**
	 * 根据文件ID查询文件属于的主题Id
	 *
	 * @param fileId
	 * @return
	 */
	public String getDocTopicId(String fileId) {
		// Returns "" when the document is unknown or the query fails.
		String topicId = "";
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select * from t_doc where id=?", new String[] { fileId });
			if (cursor.getCount() > 0 && cursor.moveToNext()) {
				topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
			}
		} catch (Exception e) {
			// 查询失败时返回空字符串
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return topicId;
	}

	/**
	 * 查询当前会议的所有聊天消息
	 *
	 * @param servers
	 * @param meetingId
	 */
	public void queryServers(List<MeetingServer> servers, String meetingId) {
		// Appends messages newest first, by descending _id. The message text comes from the server
		// column, and the row _id is read as a string so it can be passed straight back to
		// updateServerType.
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select * from t_server where mid=? order by _id desc", new String[] { meetingId });
			if (cursor.getCount() > 0) {
				MeetingServer server = null;
				while (cursor.moveToNext()) {
					server = new MeetingServer();
					server.mid = cursor.getString(cursor.getColumnIndex("mid"));
					server.uid = cursor.getString(cursor.getColumnIndex("uid"));
					server.msg = cursor.getString(cursor.getColumnIndex("server"));
					server.id = cursor.getString(cursor.getColumnIndex("_id"));
					server.userName = cursor.getString(cursor.getColumnIndex("user_name"));
					server.type = cursor.getString(cursor.getColumnIndex("type"));
					server.time = cursor.getString(cursor.getColumnIndex("time"));
					servers.add(server);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 查询公共数据库
	 *
	 * @param publicDatabases
	 */
	public void queryPublicDatabases(List<PublicDatabase> publicDatabases) {
		// doc_is_dir is a text column, so the descending sort compares text. Entries with the
		// larger text value come first, which puts directories before files when the flag is
		// stored as "1" and "0". The method appends to the caller's list without clearing it.
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("select * from p_database order by doc_is_dir desc ", null);
			if (cursor.getCount() > 0) {
				PublicDatabase publicDatabase = null;
				while (cursor.moveToNext()) {
					publicDatabase = new PublicDatabase();
					publicDatabase.doc_id = cursor.getString(cursor.getColumnIndex("doc_id"));
					publicDatabase.doc_uid = cursor.getString(cursor.getColumnIndex("doc_uid"));
					publicDatabase.doc_pid = cursor.getString(cursor.getColumnIndex("doc_pid"));
					publicDatabase.doc_title = cursor.getString(cursor.getColumnIndex("doc_title"));
					publicDatabase.doc_level = cursor.getString(cursor.getColumnIndex("doc_level"));
					publicDatabase.doc_rpath = cursor.getString(cursor.getColumnIndex("doc_rpath"));
					publicDatabase.doc_is_dir = cursor.getString(cursor.getColumnIndex("doc_is_dir"));
					publicDatabase.locate_path = cursor.getString(cursor.getColumnIndex("locate_path"));
					publicDatabase.doc_size = cursor.getString(cursor.getColumnIndex("doc_size"));
					publicDatabase.download_status = cursor.getString(cursor.getColumnIndex("download_status"));

					Log.e("DBBusiness", "公共文件下载状态=" + publicDatabase.download_status);

					publicDatabases.add(publicDatabase);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 更新公共文件的下载状态
	 */
	public void updatePublicDatabaseStatus(String docId, String status) {
		// Sets the status on every p_database row that has this doc_id.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("download_status", status);
			SQLiteDatabase db = getWritableDatabase();
			db.update("p_database", values, "doc_id = ?", new String[] { docId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 插入资料
	 *
	 * @param meetingDoc
	 * @return
	 */
	public boolean insertMeetingDoc(MeetingDoc meetingDoc, String userId, String isCollection) {
		// file_convert_folder is stored under the column mapped from the downloadUrl field, and
		// cursorToDoc reads that column back into downloadUrl. info_update is always written as 1.
		// is_collection and user_id come from the parameters, and both are NOT NULL columns.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = meetingDoc.getClass();
			initialValues.put(getDbColumnName(cls, "id"), meetingDoc.id);
			initialValues.put(getDbColumnName(cls, "topicId"), meetingDoc.topicId);
			initialValues.put(getDbColumnName(cls, "topic_meeting_id"), meetingDoc.topic_meeting_id);
			initialValues.put(getDbColumnName(cls, "file_name"), meetingDoc.file_name);
			initialValues.put(getDbColumnName(cls, "file_convert_size"), meetingDoc.file_convert_size);
			initialValues.put(getDbColumnName(cls, "file_convert_name"), meetingDoc.file_convert_name);
			initialValues.put(getDbColumnName(cls, "downloadUrl"), meetingDoc.file_convert_folder);
			initialValues.put(getDbColumnName(cls, "file_convert_status"), meetingDoc.file_convert_status);
			initialValues.put(getDbColumnName(cls, "locatePath"), meetingDoc.locatePath);
			initialValues.put(getDbColumnName(cls, "file_order"), meetingDoc.file_order);
			initialValues.put(getDbColumnName(cls, "file_convert_num"), meetingDoc.file_convert_num);
			initialValues.put(getDbColumnName(cls, "file_type"), meetingDoc.file_type);
			initialValues.put(getDbColumnName(cls, "file_classify"), meetingDoc.file_classify);
			initialValues.put("is_collection", isCollection);
			initialValues.put("user_id", userId);
			initialValues.put(getDbColumnName(cls, "downloadStatus"), meetingDoc.getDownloadStatus());
			initialValues.put("info_update", 1);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(meetingDoc.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 插入批注上传表
	 *
	 * @param upload
	 * @return
	 */
	public boolean insertUpload(UploadPaintData upload) {
		// Only the topic, file, user and type columns are filled. mid, user_name and fileName stay
		// null. getUploadType reads the type back by file and user.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = upload.getClass();
			initialValues.put(getDbColumnName(cls, "topicId"), upload.topicId);
			initialValues.put(getDbColumnName(cls, "fileId"), upload.fileId);
			initialValues.put(getDbColumnName(cls, "uid"), upload.uid);
			initialValues.put(getDbColumnName(cls, "type"), upload.type);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(upload.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 查询会议是否处于指定的状态
	 *
	 * @param id
	 *            会议的ID
	 * @param meetingStatus
	 *            要查询的会议状态
	 * @return 没有记录时返回0，查到记录返回1，否则返回2
	 */
	public int checkMeetingStatus(String id, String meetingStatus) {
		// Asking for status "1" also matches status "2". For example, meeting "m1" stored with
		// status "2" gives 1 for ("m1","1") and 0 for ("m1","3"). Any other status has to match
		// exactly.
		dbLock.lock();
		Cursor cursor = null;
		try {
			if (meetingStatus.equals("1")) {
				cursor = getReadableDatabase().rawQuery("select * from t_meeting where (meeting_status=? or meeting_status=?) and id = ?", new String[] { "2", "1", id });
			} else {
				cursor = getReadableDatabase().rawQuery("select * from t_meeting where id = ? and meeting_status=?", new String[] { id, meetingStatus });
			}
			if (cursor.getCount() == 0) {
				return 0;
			}
			// A non-zero count means moveToNext succeeds, so this returns 1. The value 2 is
			// reached only through the catch block, for example when meetingStatus is null.
			if (cursor.moveToNext()) {
				return 1;
			} else {
				return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return 2;
	}

	/**
	 * 获取json格式的文件打开路径
	 *
	 * @param docId
	 * @return
	 */
	public String getDocJson(String docId) {
		// Returns null when the document is unknown, "" when the query or JSON building fails, and
		// otherwise a JSON string. In that string, name holds file_name and fileNum holds
		// file_convert_num.
		String docPath = null;
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("SELECT * FROM t_doc WHERE id=? ", new String[] { docId });
			Log.e("DBBusiness", "cursor-->" + cursor.getColumnCount());
			if (cursor.moveToFirst()) {
				String locatePath = cursor.getString(cursor.getColumnIndex("locate_path"));
				String name = cursor.getString(cursor.getColumnIndex("file_convert_name"));
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
				String fileNum = cursor.getString(cursor.getColumnIndex("file_convert_num"));
				JSONObject jo = new JSONObject();
				jo.put("locate_path", locatePath);
				jo.put("id", id);
				jo.put("file_convert_name", name);
				jo.put("name", file_name);
				jo.put("fileNum", fileNum);
				Log.e("DBBusiness", "文件打开路径" + locatePath);
				docPath = jo.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return docPath;
	}

	/**
	 * 查询文件的下载状态，出错时返回-2
	 *
	 * @param fileId
	 * @return
	 */
	public String queryDocDownloadStatus(String fileId) {
		// Returns "" when no row matches and "-2" when the query fails, so callers can tell a
		// missing document from an error. moveToFirst comes before the count check, which is
		// harmless because getString is only reached when a row exists.
		String status = "";
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_doc where id=?", new String[] { fileId });
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				status = cursor.getString(cursor.getColumnIndex("download_status"));
			}
			Log.e("DBBusiness", status + "打印" + cursor.getCount());
		} catch (Exception e) {
			e.printStackTrace();
			status = "-2";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return status;
	}

	/**
	 * 更新会议信息
	 *
	 * @param meetingId
	 * @param meeting
	 */
	public void updateMeeting(String meetingId, MeetingManager meeting) {
		// Runs without dbLock. participants and message are not in values, so they keep their
		// stored contents.
		ContentValues values = new ContentValues();
		try {
			Class cls = meeting.getClass();
			values.put(getDbColumnName(cls, "id"), meeting.id);
			values.put(getDbColumnName(cls, "room_name"), meeting.room_name);
			values.put(getDbColumnName(cls, "name"), meeting.name);
			values.put(getDbColumnName(cls, "meeting_secretary"), meeting.meeting_secretary);
			values.put(getDbColumnName(cls, "detail"), meeting.detail);
			values.put(getDbColumnName(cls, "time"), meeting.time);
			values.put(getDbColumnName(cls, "meeting_update"), meeting.meeting_update);
			values.put(getDbColumnName(cls, "meeting_status"), meeting.meeting_status);
			values.put(getDbColumnName(cls, "meeting_record"), meeting.meeting_record);
			values.put(getDbColumnName(cls, "meeting_room"), meeting.meeting_room);
			SQLiteDatabase db = getWritableDatabase();
			// meetingId is bound as the id value, not used as SQL text. All ten columns are
			// overwritten, including id itself.
			db.update("t_meeting", values, "id = ?", new String[] { meetingId });
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新文件阅读状态
	 *
	 * @param fileId
	 * @param value
	 */
	public void updateDocReadStatus(String fileId, String value) {
		// read_status is the column cursorToDoc loads into file_read_status.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("read_status", value);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_doc", values, "id = ?", new String[] { fileId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 更新会议参与人信息
	 *
	 * @param id
	 *            会议的ID
	 * @param newInfo
	 *            要更新的信息
	 */
	public void updateMeetingParticipants(String id, String newInfo) {
		// Replaces the whole participants text. getMeetingParticipants and getMeetingJson read it
		// back.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("participants", newInfo);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_meeting", values, "id = ?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 更新会议信息
	 *
	 * @param id
	 *            会议的ID
	 * @param newInfo
	 *            要更新的信息
	 */
	public void updateMeetingMessage(String id, String newInfo) {
		// Replaces the whole message text, which getMeetingMessage returns.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("message", newInfo);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_meeting", values, "id = ?", new String[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 根据会议ID查找会议的通知信息
	 *
	 * @param id
	 *            会议的ID
	 * @return
	 */
	public String getMeetingMessage(String id) {
		// Returns the message of the last matching row, or "" when none matches. Because
		// t_meeting.id is UNIQUE, there is at most one row.
		String message = "";
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where id=?", new String[] { id });
			while (cursor.moveToNext()) {
				message = cursor.getString(cursor.getColumnIndex("message"));
				Log.e("DBBusiness", "会议通知" + message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return message;
	}

	/**
	 * 更新议题
	 *
	 * @param topic
	 *            要更新的议题
	 */
	public void updateTopic(MeetingTopic topic) {
		// Rewrites all six topic columns, including id, on the row whose id equals topic.id.
		// topic_order is included here, unlike queryTopicList, which does not read it.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			Class cls = topic.getClass();
			values.put(getDbColumnName(cls, "id"), topic.id);
			values.put(getDbColumnName(cls, "meetingId"), topic.meetingId);
			values.put(getDbColumnName(cls, "topicProcess"), topic.topicProcess);
			values.put(getDbColumnName(cls, "topic_order"), topic.topic_order);
			values.put(getDbColumnName(cls, "title"), topic.title);
			values.put(getDbColumnName(cls, "topicAccessDid"), topic.topicAccessDid);

			Log.e("DBBusiness", topic.title + "id=" + topic.id + topic.meetingId);
			SQLiteDatabase db = getWritableDatabase();
			db.update(topic.getClass().getAnnotation(DBAnnotation.class).value(), values, "id = ?", new String[] { topic.id });
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 获取所有属于会议的议题ID
	 *
	 * @param topicIdList
	 */
	public void queryTopicIds(String meetingId, List<String> topicIdList) {
		// The filter is meeting_id not equal to the empty string. Every topic row with a non-empty
		// meeting_id is appended to topicIdList, which is not cleared first.
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_topic where meeting_id!=?", new String[] { "" });
			while (cursor.moveToNext()) {
				topicIdList.add(cursor.getString(cursor.getColumnIndex("id")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
	}

	/**
	 * 更新资料
	 *
	 * @param meetingDoc
	 */
	public void updateMeetingDoc(MeetingDoc meetingDoc, String userId, String isCollection) {
		// download status is always set to 2 here, whatever the model holds, while
		// insertMeetingDoc writes meetingDoc.getDownloadStatus(). Rows are matched by
		// meetingDoc.id; if none exists, nothing is inserted.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			Class cls = meetingDoc.getClass();
			values.put(getDbColumnName(cls, "topicId"), meetingDoc.topicId);
			values.put(getDbColumnName(cls, "file_name"), meetingDoc.file_name);
			values.put(getDbColumnName(cls, "topic_meeting_id"), meetingDoc.topic_meeting_id);
			values.put(getDbColumnName(cls, "file_convert_size"), meetingDoc.file_convert_size);
			values.put(getDbColumnName(cls, "file_convert_name"), meetingDoc.file_convert_name);
			values.put(getDbColumnName(cls, "downloadUrl"), meetingDoc.file_convert_folder);
			values.put(getDbColumnName(cls, "file_order"), meetingDoc.file_order);
			values.put(getDbColumnName(cls, "file_convert_status"), meetingDoc.file_convert_status);
			values.put(getDbColumnName(cls, "file_convert_num"), meetingDoc.file_convert_num);
			values.put(getDbColumnName(cls, "locatePath"), meetingDoc.locatePath);
			values.put(getDbColumnName(cls, "file_type"), meetingDoc.file_type);
			values.put(getDbColumnName(cls, "file_classify"), meetingDoc.file_classify);
			values.put(getDbColumnName(cls, "downloadStatus"), 2);
			values.put("is_collection", isCollection);
			values.put("user_id", userId);
			values.put("info_update", 1);
			SQLiteDatabase db = getWritableDatabase();
			db.update(meetingDoc.getClass().getAnnotation(DBAnnotation.class).value(), values, "id = ?", new String[] { meetingDoc.id });
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 根据用户ID查询用户的网页收藏
	 *
	 * @param uid
	 * @param webBookmarks
	 */
	public void queryWebBookmarks(String uid, List<WebBookmark> webBookmarks) {
		// Appends to the caller's list without clearing it and in no defined order.
		dbLock.lock();
		Cursor cursor = getReadableDatabase().rawQuery("select*from t_web_bookmark where uid=?", new String[] { uid });
		WebBookmark webBookmark = null;
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				webBookmark = new WebBookmark();
				webBookmark.uid = cursor.getString(cursor.getColumnIndex("uid"));
				webBookmark.url = cursor.getString(cursor.getColumnIndex("url"));
				webBookmark.content = cursor.getString(cursor.getColumnIndex("content"));
				webBookmark.time = cursor.getString(cursor.getColumnIndex("time"));
				webBookmarks.add(webBookmark);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		dbLock.unlock();
	}

	/**
	 * 更新会议状态
	 *
	 * @param meetingId
	 *            会议的ID
	 * @param newStatus
	 *            新的会议状态
	 */
	public void updateMeetingStatus(String meetingId, String newStatus) {
		try {
			dbLock.lock();
			// 查询到该条会议的信息
			Cursor cursor = getReadableDatabase().rawQuery("select * from t_meeting where id=?", new String[] { meetingId });
			// The update is issued only when the meeting row is found. An unknown id therefore
			// changes nothing.
			if (cursor.getCount() > 0) { // 如果查询到该会议
				ContentValues values = new ContentValues();
				values.put("meeting_status", newStatus);
				SQLiteDatabase db = getWritableDatabase();
				db.update("t_meeting", values, "id = ?", new String[] { meetingId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 根据会议的ID查询会议秘书的ID
	 *
	 * @param id
	 *            会议的ID
	 * @return
	 */
	public String getMeetingSecretary(String id) {
		// Returns the secretary of the first matching row. It returns "" when the meeting is
		// unknown or the query fails.
		String secretaryId = "";
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where id = ?", new String[] { id });
			while (cursor.moveToNext()) {
				secretaryId = cursor.getString(cursor.getColumnIndex("meeting_secretary"));
				return secretaryId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return secretaryId;
	}

	/**
	 * 查找需要下载的文件的ID
	 *
	 * @param meetingId
	 * @param docIdList
	 */
	public void queryDownloadDocIds(String meetingId, List<String> docIdList) {
		// Appends the id of every t_doc row whose topic_meeting_id is not "0", and logs each one.
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_doc where topic_meeting_id != ?", new String[] { "0" });
			while (cursor.moveToNext()) {
				String docId = cursor.getString(cursor.getColumnIndex("id"));
				Log.e("tag", "需要下载的文件Id" + docId);
				docIdList.add(docId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
	}

	/**
	 * 获取会议的所有议题
	 *
	 * @param meetingId
	 * @return
	 */
	public MeetingTopic[] queryTopics(String meetingId, String userId, String docId) {
		// Topics come back in ascending topic_order. Each topic then gets its documents through
		// queryTopicDocs or queryTopicDocsExcept. Those calls take dbLock again while this method
		// still holds it, which works only if the same thread can re-acquire dbLock. Any exception
		// makes the whole method return null.
		Cursor cursor = null;
		MeetingTopic[] topics = null;
		try {
			dbLock.lock();
			// 先获取topic
			cursor = getReadableDatabase().rawQuery("select * from t_topic where meeting_id=? ORDER BY topic_order ASC", new String[] { meetingId });
			// The array is sized from the row count, so the index never passes its end.
			topics = new MeetingTopic[cursor.getCount()];
			int i = 0;
			Log.e("DBBusiness", "获取会议的议题数" + cursor.getCount());
			while (cursor.moveToNext()) {
				MeetingTopic topic = new MeetingTopic();
				topic.id = cursor.getString(cursor.getColumnIndex("id"));
				topic.title = cursor.getString(cursor.getColumnIndex("title"));
				topic.meetingId = cursor.getString(cursor.getColumnIndex("meeting_id"));
				topic.topicProcess = cursor.getString(cursor.getColumnIndex("topic_process"));
				// 再根据议题ID来取得其下的所有文件列表
				if (ProtocolUtil.isEmptyString(docId)) {
					topic.docs = queryTopicDocs(topic.id);
				} else {
					topic.docs = queryTopicDocsExcept(topic.id, docId);
				}
				topics[i] = topic;
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return topics;
	}

	/**
	 * 根据会议的ID，查询会议下视频文件
	 *
	 * @param meetingId
	 * @return
	 */
	public MeetingDoc[] queryVideoDocs(String meetingId) {
		// Matches documents whose file_classify is "1" within this meeting. It returns null if the
		// query fails and an empty array when nothing matches.
		Cursor cursor = null;
		MeetingDoc[] docs = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_doc where file_classify=? and topic_meeting_id=?", new String[] { "1", meetingId });
			Log.e("DBBusiness", "获取会议的视频文件数" + cursor.getCount());
			docs = toDocArray(cursor);
		} catch (Exception e) {
			Log.e("Tag", "SQLiteException" + e.toString().contains("Can't downgrade database from"));
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return docs;
	}

	/**
	 * 根据议题的ID查询该议题下的所有文件
	 *
	 * @param topicId
	 * @return
	 */
	public MeetingDoc[] queryTopicDocs(String topicId) {
		Cursor cursor = null;
		MeetingDoc[] docs = null;
		try {
			dbLock.lock();
			// Documents with is_collection "1" are left out, and the rest are sorted by
			// file_order. A document with a null file_order sorts first under ascending order.
			cursor = getReadableDatabase().rawQuery("select * from t_doc where topic_id=? and is_collection!=? ORDER BY file_order ASC", new String[] { topicId, "1" });
			Log.e("DBBusiness", "获取会议的议题下的文件数" + cursor.getCount());
			docs = toDocArray(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return docs;
	}

	/**
	 * 根据议题的ID查询该议题下除指定文件外的所有文件
	 *
	 * @param topicId
	 * @param docId
	 * @return
	 */
	public MeetingDoc[] queryTopicDocsExcept(String topicId, String docId) {
		Cursor cursor = null;
		MeetingDoc[] docs = null;
		try {
			dbLock.lock();
			// Same as queryTopicDocs, but it also drops the row whose id equals docId.
			cursor = getReadableDatabase().rawQuery("select * from t_doc where topic_id=? and is_collection!=? and id!=? ORDER BY file_order ASC", new String[] { topicId, "1", docId });
			Log.e("DBBusiness", "获取会议的议题下的文件数" + cursor.getCount());
			docs = toDocArray(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return docs;
	}

	/**
	 * Expects a cursor that is still before its first row, because it walks rows with moveToNext.
	 * The array length equals getCount, so an empty result gives a zero-length array and not null.
	 */
	private MeetingDoc[] toDocArray(Cursor cursor) {
		MeetingDoc[] docs = null;
		docs = new MeetingDoc[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			docs[i] = cursorToDoc(cursor);
			i++;
		}
		return docs;
	}

	/**
	 * Maps one t_doc row into a MeetingDoc. The caller has to position the cursor on a row first.
	 * file_convert_folder becomes downloadUrl and read_status becomes file_read_status.
	 */
	protected MeetingDoc cursorToDoc(Cursor cursor) {
		MeetingDoc meetingDoc = new MeetingDoc();
		meetingDoc.id = cursor.getString(cursor.getColumnIndex("id"));
		meetingDoc.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
		meetingDoc.file_convert_name = cursor.getString(cursor.getColumnIndex("file_convert_name"));
		meetingDoc.file_convert_num = cursor.getString(cursor.getColumnIndex("file_convert_num"));
		meetingDoc.file_convert_size = cursor.getString(cursor.getColumnIndex("file_convert_size"));
		meetingDoc.downloadUrl = cursor.getString(cursor.getColumnIndex("file_convert_folder"));
		meetingDoc.topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
		meetingDoc.download_time = cursor.getString(cursor.getColumnIndex("download_time"));
		meetingDoc.topic_meeting_id = cursor.getString(cursor.getColumnIndex("topic_meeting_id"));
		// download_status is read twice: as a number for setDownloadStatus and as raw text into
		// Status. A stored "2" becomes the int 2. A null status reads as 0.
		meetingDoc.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
		meetingDoc.locatePath = cursor.getString(cursor.getColumnIndex("locate_path"));
		meetingDoc.is_collection = cursor.getString(cursor.getColumnIndex("is_collection"));
		meetingDoc.file_type = cursor.getString(cursor.getColumnIndex("file_type"));
		meetingDoc.file_classify = cursor.getString(cursor.getColumnIndex("file_classify"));
		meetingDoc.Status = cursor.getString(cursor.getColumnIndex("download_status"));
		meetingDoc.user_id = cursor.getString(cursor.getColumnIndex("user_id"));
		meetingDoc.file_read_status = cursor.getString(cursor.getColumnIndex("read_status"));
		Log.e("tag", "file_read_status" + meetingDoc.file_read_status);
		return meetingDoc;
	}

	/**
	 * 根据会议的ID查询会议
	 *
	 * @param id
	 * @return
	 */
	public JSONObject getMeetingJson(String id) {
		// Returns an empty JSONObject when the meeting is unknown or the query fails.
		// meeting_secretary is published under the key secretaryId.
		JSONObject jo = new JSONObject();
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where id=?", new String[] { id });
			while (cursor.moveToNext()) {
				jo.put("detail", cursor.getString(cursor.getColumnIndex("detail")));
				jo.put("room_name", cursor.getString(cursor.getColumnIndex("room_name")));
				jo.put("name", cursor.getString(cursor.getColumnIndex("name")));
				jo.put("secretaryId", cursor.getString(cursor.getColumnIndex("meeting_secretary")));
				jo.put("time", cursor.getString(cursor.getColumnIndex("time")));
				jo.put("participants", cursor.getString(cursor.getColumnIndex("participants")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return jo;
	}

	/**
	 * 根据会议的ID查询相关的会议信息
	 *
	 * @param meetingId
	 * @return
	 */
	public List<String> getMeetingInfo(String meetingId, List<String> list) {
		// 根据会议的ID查询会议信息
		String meeting_detail = "";
		String meeting_room = "";
		String meeting_name = "";
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where id=?", new String[] { meetingId });
			while (cursor.moveToNext()) {
				meeting_detail = cursor.getString(cursor.getColumnIndex("detail"));
				meeting_room = cursor.getString(cursor.getColumnIndex("room_name"));
				meeting_name = cursor.getString(cursor.getColumnIndex("name"));
			}
			// Always adds three entries in this order: room name, detail, meeting name. Each one
			// is "" when the meeting is not found. The list passed in is the one returned.
			list.add(meeting_room);
			list.add(meeting_detail);
			list.add(meeting_name);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return list;
	}

	/**
	 * 获取一个尚未下载完成的文档，优先取指定会议的
	 *
	 * @param meetingId
	 * @return
	 */
	public MeetingDoc queryFirstDoc(String meetingId) {
		MeetingDoc doc = null;
		Cursor cursor = null;
		try {
			dbLock.lock();
			// Without a meeting id, the pick comes from every document that is not at status 1 or
			// -1.
			if (ProtocolUtil.isEmptyString(meetingId)) {
				// download_status is a varchar2 column, so it has TEXT affinity. Comparing it with
				// the numeric literals 1 and -1 converts them to text, which is why rows written
				// as ints by updateDocStatus still match. Rows at 1 or -1 are never picked here;
				// resetFailedDocs moves -1 to 4 so those rows become eligible again.
				cursor = getReadableDatabase().rawQuery("SELECT * FROM t_doc WHERE download_status!=1 and download_status != -1 order by topic_meeting_id desc LIMIT 1", null, null);
			} else {
				// Here the statuses are bound as text "1" and "-1", which matches the text stored
				// in the TEXT-affinity column. Example: if meeting "m1" has no pending document,
				// this query returns nothing and the fallback below picks the pending document
				// with the highest topic_meeting_id.
				cursor = getReadableDatabase().rawQuery("SELECT * FROM t_doc WHERE download_status!=? and download_status !=? and topic_meeting_id=? order by topic_meeting_id desc LIMIT 1", new String[] { "1", "-1", meetingId });
				if (cursor.getCount() == 0) {
					// Falls back to any meeting, so a download worker keeps going after the
					// preferred meeting has no documents left.
					cursor = getReadableDatabase().rawQuery("SELECT * FROM t_doc WHERE download_status!=1 and download_status != -1 order by topic_meeting_id desc LIMIT 1", null, null);
				}
			}
			Log.e("DBBusiness", "cursor-->" + cursor.getColumnCount());
			// Returns null when no document is waiting.
			if (cursor.moveToFirst()) {
				doc = cursorToDoc(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return doc;
	}

	/**
	 * 更新数据库中文件的下载状态
	 *
	 * @param docId
	 */
	public void updateDocStatus(String docId, int status) {
		// The int status is stored in the varchar2 column and converted to text by its affinity.
		// For example, 4 is stored as "4", which countDocsWithStatus(4) and getDocDownloadStatus
		// then see.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("download_status", status);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_doc", values, "id = ?", new String[] { docId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 根据下载状态，查找文档的个数
	 *
	 * @param status
	 * @return
	 */
	public int countDocsWithStatus(int status) {
		Cursor cursor = null;
		try {
			dbLock.lock();
			// The row count is the answer. It returns 0 when the query fails, which looks the same
			// as no matching documents.
			cursor = getReadableDatabase().rawQuery("select * from t_doc where download_status = ?", new String[] { Integer.toString(status) });
			return cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return 0;
	}

	/**
	 * 将下载状态为-1的文档重设为4
	 */
	public void resetFailedDocs() {
		// Moves every document with status -1 to 4, so queryFirstDoc can pick it again. The
		// literal -1 is compared as text against the column, just like the values written by
		// updateDocStatus.
		try {
			dbLock.lock();
			ContentValues values = new ContentValues();
			values.put("download_status", 4);
			SQLiteDatabase db = getWritableDatabase();
			db.update("t_doc", values, "download_status = -1", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	/**
	 * 根据会议的ID查找会议的参与人
	 *
	 * @param id
	 *            会议的ID
	 * @return
	 */
	public String getMeetingParticipants(String id) {
		// Returns "" when the meeting is unknown or the query fails. The participants text is
		// returned as stored, without parsing.
		dbLock.lock();
		String participants = "";
		Cursor cursor = null;
		try {
			// 通过查询数据库的方式查询该会议的参与者
			cursor = getReadableDatabase().rawQuery("select* from t_meeting where id=?", new String[] { id });
			while (cursor.moveToNext()) {
				participants = cursor.getString(cursor.getColumnIndex("participants"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return participants;
	}

	/**
	 * 根据会议的ID查询所有的议题
	 *
	 * @param meeting_id
	 * @param topicList
	 */
	public void queryTopicList(String meeting_id, List<MeetingTopic> topicList) {
		// Appends topics in ascending topic_order. Only title, id and topicProcess are filled;
		// meetingId and docs stay unset.
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_topic where meeting_id=? ORDER BY topic_order ASC", new String[] { meeting_id });
			while (cursor.moveToNext()) {
				MeetingTopic topic = new MeetingTopic();
				topic.title = cursor.getString(cursor.getColumnIndex("title"));
				topic.id = cursor.getString(cursor.getColumnIndex("id"));
				topic.topicProcess = cursor.getString(cursor.getColumnIndex("topic_process"));
				topicList.add(topic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
	}

	/**
	 * 插入议题
	 *
	 * @param topic
	 * @return
	 */
	public boolean insertTopic(MeetingTopic topic) {
		// Stores one topic. The id column is UNIQUE, so inserting the same topic id twice is
		// rejected.
		ContentValues initialValues = new ContentValues();
		try {
			Class cls = topic.getClass();
			initialValues.put(getDbColumnName(cls, "id"), topic.id);
			initialValues.put(getDbColumnName(cls, "title"), topic.title);
			initialValues.put(getDbColumnName(cls, "topicProcess"), topic.topicProcess);
			initialValues.put(getDbColumnName(cls, "topic_order"), topic.topic_order);
			initialValues.put(getDbColumnName(cls, "topicAccessDid"), topic.topicAccessDid);
			initialValues.put(getDbColumnName(cls, "meetingId"), topic.meetingId);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return insertRow(topic.getClass().getAnnotation(DBAnnotation.class).value(), initialValues);
	}

	/**
	 * 根据字段获取dbcolumn名字
	 *
	 * @param cls
	 * @param fieldName
	 * @return
	 * @throws NoSuchFieldException
	 */
	private static final String getDbColumnName(Class cls, String fieldName) throws NoSuchFieldException {
		Field field = null;

		try {
			// getField finds public fields, including inherited ones. When it throws
			// NoSuchFieldException, getDeclaredField retries on the class's own fields of any
			// visibility. If neither finds the field, NoSuchFieldException reaches the caller.
			field = cls.getField(fieldName);
			if (field == null) {
				field = cls.getDeclaredField(fieldName);
			}
		} catch (NoSuchFieldException e) {
			if (field == null) {
				field = cls.getDeclaredField(fieldName);
			}
		} catch (Throwable t) {
			if (field == null) {
				field = cls.getDeclaredField(fieldName);
			}
			throw t;
		}

		// Every field named by a caller must carry DBAnnotation. Without it getAnnotation returns
		// null, and value() throws a NullPointerException that the callers' NoSuchFieldException
		// handlers do not catch.
		return field.getAnnotation(DBAnnotation.class).value();
	}

	/**
	 * 根据会议的状态查找所有的会议
	 *
	 * @param contexts
	 */
	public void queryMeetingContexts(List<MeetingContext> contexts) {
		Cursor cursor = null;
		try {
			dbLock.lock();
			// Lists meetings with status "1" or "2". Status is sorted descending as text, so "2"
			// comes before "1", and within a status the time text is sorted ascending.
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where meeting_status=? or meeting_status=? order by meeting_status desc,time asc", new String[] { "1", "2" });
			Log.e("DBBusiness", "查询到的数据条数" + cursor.getCount());
			// The list is cleared only after the query succeeds, so a failed query leaves the
			// caller's previous contents in place.
			contexts.clear();
			while (cursor.moveToNext()) {
				contexts.add(cursorToMeetingContext(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
	}

	/**
	 * 根据会议的ID查询会议的信息，返回json格式的字符串
	 *
	 * @param id
	 * @return
	 */
	public String getMeetingInfoJson(String id) {
		// Returns a JSON string with meetingName, secretary and participants. It returns "" when
		// the meeting is unknown or the query fails.
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_meeting where id=? ", new String[] { id });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// 获取会议的名字，会议秘书，会议的参与人
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("meetingName", cursor.getString(cursor.getColumnIndex("name")));
				jsonObject.put("secretary", cursor.getString(cursor.getColumnIndex("meeting_secretary")));
				jsonObject.put("participants", cursor.getString(cursor.getColumnIndex("participants")));
				return jsonObject.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return "";
	}

	/**
	 * Reads only name, time, id and meeting_status. The cursor has to be on a row already.
	 */
	protected MeetingContext cursorToMeetingContext(Cursor cursor) {
		MeetingContext meetingContext = new MeetingContext();
		meetingContext.name = cursor.getString(cursor.getColumnIndex("name"));
		meetingContext.time = cursor.getString(cursor.getColumnIndex("time"));
		meetingContext.id = cursor.getString(cursor.getColumnIndex("id"));
		meetingContext.meeting_status = cursor.getString(cursor.getColumnIndex("meeting_status"));
		return meetingContext;
	}

	/**
	 * 删除会议
	 */
	public void deleteMeeting(String id) {
		// Deletes the meeting, its topics by meeting_id and its documents by topic_meeting_id.
		// Uploads, bookmarks, chat messages and whiteboards that refer to it stay.
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		db.delete("t_meeting", "id=?", new String[] { id });
		db.delete("t_topic", "meeting_id=?", new String[] { id });
		db.delete("t_doc", "topic_meeting_id=?", new String[] { id });
		dbLock.unlock();
	}

	/**
	 * 删除议题
	 */
	public void deleteTopic(String id) {
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		// Only the topic row is removed. Its documents in t_doc keep their topic_id.
		db.delete("t_topic", "id=?", new String[] { id });
		dbLock.unlock();
	}

	/**
	 * 删除文档
	 */
	public void deleteDoc(String id) {
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		db.delete("t_doc", "id=?", new String[] { id });
		dbLock.unlock();
	}

	/**
	 * 清空会议、议题与文档（上传、书签、白板保留）
	 */
	public void clearMeetingData() {
		// Each table is emptied by its own deleteAllRows call, which takes and releases dbLock
		// separately. The autoincrement counter of each table is also reset.
		deleteAllRows("t_meeting");
		deleteAllRows("t_topic");
		deleteAllRows("t_doc");
	}

	/**
	 * 移除表所有数据t_doc
	 */
	public void deleteAllDocs() {
		dbLock.lock();
		SQLiteDatabase db = getWritableDatabase();
		// id is NOT NULL, so every t_doc row except one with an empty id is removed. Unlike
		// deleteAllRows, the autoincrement counter is not reset.
		db.delete("t_doc", "id!=?", new String[] { "" });
		dbLock.unlock();
	}

	/**
	 * 根据文档的ID，查询文档的下载状态
	 *
	 * @param id
	 * @return
	 */
	public String getDocDownloadStatus(String id) {
		// Returns the download_status text of the first matching row. It returns "" when the
		// document is unknown or the query fails.
		String status = "";
		Cursor cursor = null;
		try {
			dbLock.lock();
			cursor = getReadableDatabase().rawQuery("select * from t_doc where id=?", new String[] { id });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				status = cursor.getString(cursor.getColumnIndex("download_status"));
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbLock.unlock();
		}
		return status;
	}

	/**
	 * 根据文件的ID，更新文件的下载时间
	 *
	 * @param id
	 * @param timeStamp
	 */
	public void updateDocDownloadTime(String id, String timeStamp) {
		try {
			dbLock.lock();
			// An empty timestamp skips the write, so the stored download_time is kept.
			if (!ProtocolUtil.isEmptyString(timeStamp)) {
				ContentValues values = new ContentValues();
				values.put("download_time", timeStamp);
				SQLiteDatabase db = getWritableDatabase();
				db.update("t_doc", values, "id = ?", new String[] { id });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

	@Override
	protected boolean deleteAllRows(String tableName) {
		// Returns false when either statement throws, and true otherwise.
		boolean isDelete = true;

		try {
			dbLock.lock();

			// The table name goes straight into the SQL text, so it has to be a plain table name.
			// The callers in this class pass fixed names.
			String sql = "delete from " + tableName + ";";
			getWritableDatabase().execSQL(sql);
			ContentValues cv = new ContentValues();
			cv.put("seq", "0");
			// Setting the table's sqlite_sequence entry to 0 makes the next autoincrement _id
			// start again at 1. A table without an entry is left as it is, because the update then
			// matches no row.
			getWritableDatabase().update("sqlite_sequence", cv, "name = ?", new String[] { tableName });
		} catch (Exception e) {
			e.printStackTrace();
			isDelete = false;
		} finally {
			dbLock.unlock();
		}

		return isDelete;
	}

	/**
	 * 清空公共数据库
	 */
	public void clearPublicDatabase() {
		// Empties p_database and resets its id counter.
		deleteAllRows("p_database");
	}

	/**
	 * 清空聊天记录
	 */
	public void clearServers() {
		// Empties t_server and resets its _id counter, so new messages start again from _id 1.
		deleteAllRows("t_server");
	}

}
