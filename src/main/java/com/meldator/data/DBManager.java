/*
 * Stores a signed-in user's call logs, message logs and friend cards, plus push notifications, in
 * one local SQLite database, tagging every log and card row with an owner id that is re-read from
 * preferences on each call. Calls and messages each use two tables: a detail table with one row
 * per record keyed by log id, and an index table whose composite primary key uses ON CONFLICT
 * REPLACE, so it keeps a single latest row per number (and, for calls, per number and group).
 * addCallLog and addMsgLog write the detail row and then reuse the same values for the index row.
 * The per-number delete methods clear both tables, while delCallLog, delMsgLog and the delIndex
 * methods each touch one table. The constructor publishes the helper through a static field that
 * close() clears, and push notifications live in a separate table that is not scoped by owner and
 * is read page by page.
 */
package com.meldator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.xmpp.XMPPConfig;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.cell.UPushMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the database file "TocData" at schema version 3. Most writers obtain the database through
 * getReadableDatabase, which on Android returns the same writable database as getWritableDatabase
 * unless it could only be opened read-only.
 */
public class DBManager extends SQLiteOpenHelper {

	/**
	 * Log tag used by onUpgrade and saveXMPPContacts.
	 */
	private String TAG = "DbHelper";
	/**
	 * Holds the last owner id read by getUserUid. getUserUid overwrites it on every call, so
	 * clearing it with resetUserUid does not change which owner the next query uses.
	 */
	private static String mUid = null;

	/**
	 * Assigned by every constructor call, so it points at the most recently constructed helper.
	 * close() sets it back to null.
	 */
	public static DBManager mInstance = null;
	/**
	 * 数据库的版本号
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * 数据库的名称
	 */
	private static final String DATABASE_NAME = "TocData";
	
	/**
	 * 通话记录主键
	 */
	public static final String COL_LOG_ID = "log_id";
	/**
	 * 通话记录所属用户
	 */
	public static final String COL_OWNER_UID = "owner_uid";
	/**
	 * 通话记录电话号码
	 */
	public static final String COL_LOG_NUMBER = "log_number";
	/**
	 * 通话记录时间
	 */
	public static final String COL_LOG_TIME = "log_time";
	/**
	 * 通话记录类型字段
	 */
	public static final String COL_LOG_TYPE = "log_type";
	/**
	 * 通话记录通话时长字段
	 */
	public static final String COL_LOG_DURATION = "log_duration";	
	/**
	 * 索引消息记录的状态
	 */
	public static final String COL_LOG_STATUS = "log_status";	
	/**
	 * 索引消息记录的内容
	 */
	public static final String COL_LOG_CONTENT = "log_content";	

	/**
	 * 通话记录索引的分组
	 */
	public static final String COL_LOG_GROUP = "log_group";
	/**
	 * 通话和短信记录索引的记录次数
	 */
	public static final String COL_LOG_COUNT = "log_count";

	/**
	 * Columns of the friend-card table. Its primary key is (owner_uid, contact_number) with
	 * replace on conflict, so each owner has at most one card per number.
	 */
	public static final String COL_CONTACT_NUMBER = "contact_number";
	public static final String COL_CONTACT_PHONE_NUMBER = "contact_phone_number";
	public static final String COL_CONTACT_REMARK = "contact_remark";
	public static final String COL_CONTACT_NICKNAME = "contact_nickname";
	public static final String COL_CONTACT_XMPP_URI = "contact_xmpp_uri";
	public static final String COL_CONTACT_PORTRAIT_URI = "contact_portrait_uri";
	public static final String COL_CONTACT_MOOD = "contact_mood";
	
	private static final String TABLE_ALL_CALLLOG = "alltableCallLog";
	
	/**
	 * 保存好友名片表的表名
	 */
	private static final String TABLE_XMPP_CONTACTS = "tableXMPPContacts";
	/**
	 * 通话记录表的表名
	 */
	private static final String TABLE_CALL_LOGS = "tableCallLogs";

	/**
	 * 索引通话记录表的表名
	 */
	private static final String TABLE_INDEX_CALL_LOGS = "tableIndexCallLogs";
	/**
	 * 短信息记录表的表名
	 */
	private static final String TABLE_MESSAGE_LOGS = "tableMsgLogs";

	/**
	 * 索引短信息记录表的表名
	 */
	private static final String TABLE_INDEX_MESSAGE_LOGS = "tableIndexMsgLogs";	
	/**
	 * 废弃的通话记录表的表名
	 */
	private static final String TABLE_CALLLOG = "tableCallLog";	
	/**
	 * 废弃的会话列表表的表名
	 */
	private static final String TABLE_CONVERSATION = "tableConversationList";
	/**
	 * 废弃的短信息记录表的表名
	 */
	private static final String TABLE_MESSAGE = "tableMessage";
	/**
	 * 废弃的联系人表的表名
	 */
	private static final String TABLE_CONTACT_LIST = "tableContactList";
	/**
	 * 废弃的短信息记录表的表名
	 */
	private static final String TABLE_OLD_MESSAGE_LOGS = "tableMessageLogs";
	/**
	 * 废弃的短信息记录索引表的表名
	 */
	private static final String TABLE_OLD_INDEX_MESSAGE_LOGS = "tableIndexMessageLogs";

	/**
	 * 创建推送消息表的SQL语句
	 */
	public static final String CRAETE_TABLE_XG_PUSH_MESSAGE = "CREATE TABLE IF NOT EXISTS "
			+ DBManager.TABLE_XG_PUSH_MESSAGE
			+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "msg_id VARCHAR(64),"
			+ "title VARCHAR(128),"
			+ "activity VARCHAR(256),"
			+ "url VARCHAR(512),"
			+ "content TEXT,"
			+ "update_time varchar(16))";	
	/**
	 * 创建通话记录索引表的SQL语句
	 */
	private static final String CREATE_TABLE_INDEX_CALL_LOGS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_INDEX_CALL_LOGS
			+ " ("
			+ COL_OWNER_UID
			+ " TEXT,"
			+ COL_LOG_NUMBER
			+ " TEXT,"
			+ COL_LOG_GROUP
			+ " INTEGER,"
			+ COL_LOG_ID
			+ " TEXT, "
			+ COL_LOG_TYPE
			+ " INTEGER,"
			+ COL_LOG_TIME
			+ " INTEGER,"
			+ COL_LOG_DURATION
			+ " INTEGER,"
			+ COL_LOG_COUNT
			+ " INTEGER,"
			+ "CONSTRAINT INDEX_KEY PRIMARY KEY ("
			+ COL_OWNER_UID
			+ ","
			+ COL_LOG_NUMBER
			+ ","
			+ COL_LOG_GROUP
			+ ") ON CONFLICT REPLACE)";
	/**
	 * 创建短信息记录索引表的SQL语句
	 */
	private static final String CREATE_TABLE_INDEX_MESSAGE_LOGS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_INDEX_MESSAGE_LOGS
			+ " ("
			+ COL_OWNER_UID
			+ " TEXT,"
			+ COL_LOG_NUMBER
			+ " TEXT,"
			+ COL_LOG_ID
			+ " TEXT,"
			+ COL_LOG_TYPE
			+ " INTEGER,"
			+ COL_LOG_TIME
			+ " INTEGER,"
			+ COL_LOG_STATUS
			+ " INTEGER,"
			+ COL_LOG_COUNT
			+ " INTEGER,"
			+ COL_LOG_CONTENT
			+ " TEXT,"
			+ COL_LOG_DURATION
			+ " INTEGER,"
			+ "CONSTRAINT INDEX_KEY PRIMARY KEY ("
			+ COL_OWNER_UID
			+ ","
			+ COL_LOG_NUMBER
			+ ") ON CONFLICT REPLACE)";
	/**
	 * 创建通话记录表的SQL语句
	 */
	private static final String CREATE_TABLE_CALL_LOGS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_CALL_LOGS
			+ " ("
			+ COL_LOG_ID
			+ " TEXT PRIMARY KEY , "
			+ COL_OWNER_UID
			+ " TEXT,"
			+ COL_LOG_NUMBER
			+ " TEXT,"
			+ COL_LOG_TYPE
			+ " INTEGER,"
			+ COL_LOG_TIME
			+ " INTEGER,"
			+ COL_LOG_DURATION
			+ " INTEGER" + ")";
	/**
	 * 创建短信息记录表的SQL语句
	 */
	private static final String CREATE_TABLE_MESSAGE_LOGS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_MESSAGE_LOGS
			+ " ("
			+ COL_LOG_ID
			+ " TEXT PRIMARY KEY, "
			+ COL_OWNER_UID
			+ " TEXT,"
			+ COL_LOG_NUMBER
			+ " TEXT,"
			+ COL_LOG_TYPE
			+ " INTEGER,"
			+ COL_LOG_TIME
			+ " INTEGER,"
			+ COL_LOG_STATUS
			+ " INTEGER,"
			+ COL_LOG_CONTENT
			+ " TEXT,"	
			+ COL_LOG_DURATION
			+ " INTEGER" + ")";

	/**
	 * 创建好友名片表
	 */
	private static final String CREATE_TABLE_XMPP_CONTACTS = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_XMPP_CONTACTS
			+ " ("
			+ COL_OWNER_UID
			+ " TEXT,"
			+ COL_CONTACT_NUMBER
			+ " TEXT,"
			+ COL_CONTACT_PHONE_NUMBER
			+ " TEXT,"
			+ COL_CONTACT_NICKNAME
			+ " TEXT,"
			+ COL_CONTACT_REMARK
			+ " TEXT,"
			+ COL_CONTACT_MOOD
			+ " TEXT,"
			+ COL_CONTACT_XMPP_URI
			+ " TEXT,"
			+ COL_CONTACT_PORTRAIT_URI
			+ " TEXT,"
			+ "CONSTRAINT INDEX_KEY PRIMARY KEY ("
			+ COL_OWNER_UID
			+ ","
			+ COL_CONTACT_NUMBER
			+ ") ON CONFLICT REPLACE)";

	/**
	 * 保存推送消息的表名
	 */
	private static final String TABLE_XG_PUSH_MESSAGE = "tableNotification";
	/**
	 * 推送消息表的列
	 */
	public static final String XG_PUSH_ID = "id";
	/**
	 * Columns of the push table. id is an autoincrement integer key assigned by SQLite.
	 * update_time is declared varchar(16), but the query methods read it back with getLong.
	 */
	public static final String XG_PUSH_MSG_ID = "msg_id";
	public static final String XG_PUSH_TITLE = "title";
	public static final String XG_PUSH_CONTENT = "content";
	public static final String XG_PUSH_ACTIVITY = "activity";
	public static final String XG_PUSH_URL = "url";
	public static final String XG_PUSH_UPDATE_TIME = "update_time";	

	/**
	 * 创建数据表对象
	 * 
	 * @param context
	 */
	public DBManager(Context context) {
		// A null cursor factory selects the default cursors. A database file created at a version
		// below 3 goes through onUpgrade before first use.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Makes this helper the one getInstance returns and the one clearDB and close check
		// against.
		mInstance = this;
	}

	/**
	 * Returns null until a DBManager has been constructed and again after close(). Callers need to
	 * check for null.
	 */
	public static DBManager getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Each statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call onCreate on an
		// existing file without failing on tables that already exist. The detail tables are keyed
		// by log_id alone. The index call table is keyed by (owner, number, group), and the index
		// message table and the card table by (owner, number), each with replace on conflict.
		db.execSQL(DBManager.CREATE_TABLE_CALL_LOGS);
		db.execSQL(DBManager.CREATE_TABLE_INDEX_CALL_LOGS);
		db.execSQL(DBManager.CREATE_TABLE_MESSAGE_LOGS);
		db.execSQL(DBManager.CREATE_TABLE_INDEX_MESSAGE_LOGS);
		db.execSQL(DBManager.CREATE_TABLE_XMPP_CONTACTS);
		// The push table name is referenced through the class name although it is declared further
		// down. Because it is a compile-time constant, its value is inlined into the statement.
		db.execSQL(DBManager.CRAETE_TABLE_XG_PUSH_MESSAGE);
	}

	/**
	 * 当更新的数据版本高于原有数据库版本时，调用该函数
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only for files at version 1 or 2. A file already at version 3 does nothing here.
		// Only the two named old tables are dropped; other old tables stay in the file.
		if (oldVersion <= 2) {
			String sql = " DROP TABLE IF EXISTS ";
			db.execSQL(sql + TABLE_CONTACT_LIST);
			db.execSQL(sql + TABLE_OLD_INDEX_MESSAGE_LOGS);
			// Recreates whatever current tables are missing. Tables that already exist keep their
			// rows because every create statement uses IF NOT EXISTS.
			onCreate(db);
			ULogger.v(TAG, sql);
		}
	}

	/**
	 * Empties the call, message and card tables for every owner, not only the current user. The
	 * push table is left as it is. Does nothing once close() has cleared the instance.
	 */
	public void clearDB() {
		if (null != mInstance) {

			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_CALL_LOGS, null, null);
			db.delete(TABLE_INDEX_CALL_LOGS, null, null);
			db.delete(TABLE_MESSAGE_LOGS, null, null);
			db.delete(TABLE_INDEX_MESSAGE_LOGS, null, null);
			db.delete(TABLE_XMPP_CONTACTS, null, null);
		}
		if (PreferencesUtil.LOG_ENABLE) {
			Log.d("lbingt", "DbHelper clearDB...");
		}

	}

	/**
	 * Same five tables as the no-argument clearDB, but only rows whose owner equals the given uid
	 * rather than the preference user id.
	 */
	public void clearDB(String uid) {
		if (null != mInstance) {

			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=?", new String[] { uid });
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=?", new String[] { uid });
			db.delete(TABLE_MESSAGE_LOGS, COL_OWNER_UID + "=?", new String[] { uid });
			db.delete(TABLE_INDEX_MESSAGE_LOGS, COL_OWNER_UID + "=?", new String[] { uid });
			db.delete(TABLE_XMPP_CONTACTS, COL_OWNER_UID + "=?", new String[] { uid });
		}
		if (PreferencesUtil.LOG_ENABLE) {
			Log.d("lbingt", "DbHelper clearDB belong to \uff1a " + uid);
		}

	}

	@Override
	public void close() {
		// Makes a second close() a no-op. After this, getInstance returns null until a new helper
		// is constructed.
		if (null != mInstance) {
			super.close();
			mInstance = null;
		}
	}

	public void resetUserUid() {
		mUid = null;
	}

	/**
	 * Reads the user id from preferences on every call, so a change of account takes effect on the
	 * very next query without a reset.
	 */
	private String getUserUid() {
		mUid = PreferencesUtil.getUserID();	
		return mUid;
	}
	
	
	/**
	 * 保存好友名片
	 * 
	 * @param list
	 */
	public void saveXMPPContacts(ArrayList<UContact> list) { 
		// A null or empty list returns before the delete, so the cards already stored for the user
		// are kept.
		if (null == list || list.size() < 1) {
			if (PreferencesUtil.LOG_ENABLE) {
				Log.i(TAG, "storage xmpplist failed, xmpplist is empty.");
			}
			return;
		}
		String uid = getUserUid();
		SQLiteDatabase db = getWritableDatabase(); 
		// Removes all of the current user's cards first, so afterwards the table holds exactly the
		// given list. If the list has two contacts with the same number, the later one wins
		// because of replace on conflict.
		db.delete(TABLE_XMPP_CONTACTS, COL_OWNER_UID + "=?",
				new String[] { getUserUid() });
		for (UContact contact : list) {
			ContentValues value = new ContentValues();
			value.put(COL_OWNER_UID, uid);
			value.put(COL_CONTACT_NUMBER, contact.getUNumber());
			value.put(COL_CONTACT_NICKNAME, contact.getNickname());
			value.put(COL_CONTACT_REMARK, contact.getRemark());
			value.put(COL_CONTACT_MOOD, contact.getMood());
			value.put(COL_CONTACT_PHONE_NUMBER, contact.getPNumber());
			value.put(COL_CONTACT_PORTRAIT_URI, contact.getPhotoURL());
			value.put(COL_CONTACT_XMPP_URI, contact.getXMPPURI());
			// insert row
			db.insert(TABLE_XMPP_CONTACTS, null, value);			
		}
	}

	/**
	 * 读取保存的好友名片
	 * 
	 * @return ArrayList<UContact>
	 */
	public ArrayList<UContact> loadXMPPContacts() {
		ArrayList<UContact> xmppList = new ArrayList<UContact>();
		SQLiteDatabase db = getReadableDatabase();
		// Selects all columns of the current user's cards. The order does not matter here because
		// the list is sorted afterwards.
		Cursor cursor = db.query(TABLE_XMPP_CONTACTS, null, COL_OWNER_UID + "=?",
				new String[] { getUserUid() }, null, null, null);
		if (null != cursor) {
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						UContact contact = new UContact(UContact.TYPE_XMPP);
						String userNumber = cursor.getString(cursor
								.getColumnIndex(COL_CONTACT_NUMBER));
						contact.setUNumber(userNumber);
						contact.setXMPPURI(cursor.getString(cursor
								.getColumnIndex(COL_CONTACT_XMPP_URI)));
						// userNumber is compared as a non-null value. For this one number, the
						// stored phone number, nickname, remark, mood and photo are ignored and
						// fixed card values are used instead.
						if (!userNumber.equals("95013770000")) {
							contact.setPNumber(cursor.getString(cursor
									.getColumnIndex(COL_CONTACT_PHONE_NUMBER)));
							String nickName = cursor.getString(cursor
									.getColumnIndex(COL_CONTACT_NICKNAME));
							contact.setNickname(nickName);
							String remark = cursor.getString(cursor
									.getColumnIndex(COL_CONTACT_REMARK));
							contact.setRemark(remark);
							contact.setMood(cursor.getString(cursor
									.getColumnIndex(COL_CONTACT_MOOD)));
							contact.setPhotoURL(cursor.getString(cursor
									.getColumnIndex(COL_CONTACT_PORTRAIT_URI)));
						} else {
							// 系统小秘书账号使用固定的名片信息
							contact.setNickname("\u5fae\u8bdd\u5c0f\u79d8\u4e66");
							contact.setMood("\u6b22\u8fce\u4f7f\u7528\u5fae\u8bdd!");
							contact.setPNumber("");
							// Keeps a stored XMPP URI if there is one. Otherwise it builds
							// "95013770000@" followed by XMPPConfig.XMPP_HOST.
							if(TextUtils.isEmpty(contact.getXMPPURI())){
								contact.setXMPPURI("95013770000@" + XMPPConfig.XMPP_HOST);
							}			
						}
						
						xmppList.add(contact);
					}
				}
			} catch (Exception e) {
				// Any exception while reading rows is printed and swallowed. The contacts read
				// before the failure are still sorted and returned.
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		// Sorting also runs on an empty or partial list, so callers always get a non-null list.
		UUtil.sortXMPPContacts(xmppList);
		return xmppList;
	}

	/**
	 * 添加好友到本地
	 * 
	 * @param contact
	 */
	public void addXMPPContact(UContact contact) {
		// Ignores null and non-XMPP contacts, and below also contacts with an empty number.
		if (null == contact || !contact.isXMPP()) {
			return;
		}
		String number = contact.getUNumber();
		if (!TextUtils.isEmpty(number)) {
			String uid = getUserUid();
			SQLiteDatabase db = getReadableDatabase();

			// Because of replace on conflict, adding a number the user already has overwrites that
			// whole card instead of failing.
			ContentValues value = new ContentValues();
			value.put(COL_OWNER_UID, uid);
			value.put(COL_CONTACT_NUMBER, number);
			value.put(COL_CONTACT_NICKNAME, contact.getNickname());
			value.put(COL_CONTACT_REMARK, contact.getRemark());
			value.put(COL_CONTACT_MOOD, contact.getMood());
			value.put(COL_CONTACT_PHONE_NUMBER, contact.getPNumber());
			value.put(COL_CONTACT_PORTRAIT_URI, contact.getPhotoURL());
			value.put(COL_CONTACT_XMPP_URI, contact.getXMPPURI());
			// insert row
			db.insert(TABLE_XMPP_CONTACTS, null, value);
		}
	}

	/**
	 * 添加好友到本地，开启子线程运行
	 * 
	 * @param contact
	 */
	public void addXMPPContactAsync(final UContact contact) {
		// Starts a new thread on every call and returns at once. The caller gets no result, and
		// errors on that thread are not reported back.
		new Thread() {
			@Override
			public void run() {
				addXMPPContact(contact);
			}
		}.start();
	}
	
	/**
	 * Removes one card of the current user. An empty or null number leaves the table untouched.
	 */
	public void delXMPPContact(String number) {

		if (!TextUtils.isEmpty(number)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_XMPP_CONTACTS, COL_OWNER_UID + "=? AND "
					+ COL_CONTACT_NUMBER + "=?", new String[] { getUserUid(),
					number });
		}
	}
	
		
	/**
	 * 读取索引通话记录
	 * 
	 * @return ArrayList<UCallLog>
	 */
	public ArrayList<UCallLog> getIndexCallLogs() {
		SQLiteDatabase db = getReadableDatabase();

		// Returns every index row of the current user, newest first. There is at most one row per
		// (number, group) pair.
		Cursor cursor = db.query(TABLE_INDEX_CALL_LOGS, null, COL_OWNER_UID + "=?",
				new String[] { getUserUid() }, null, null,
				COL_LOG_TIME + " DESC");
		// The row count sizes the list, and the list is returned empty when there are no rows.
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(cursor.getCount());
		if (null != cursor && cursor.getCount() > 0) {			
			while (cursor.moveToNext()) {
				UCallLog log = new UCallLog();
				log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
				log.setNumber(cursor.getString(cursor
						.getColumnIndex(COL_LOG_NUMBER)), true);
				log.setTime(cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME)));
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				log.setType(cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE)));
				log.setGroup(cursor.getInt(cursor.getColumnIndex(COL_LOG_GROUP)));
				int number_count = cursor.getInt(cursor.getColumnIndex(COL_LOG_COUNT));
                log.setNumberLogCount(number_count);
                // The contact count is copied from the per-number count stored in the row.
                log.setContactLogCount(log.getNumberLogCount());
				logs.add(log);
			}
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 读取通话记录
	 * 
	 * @param uNumber
	 * @return ArrayList<UCallLog>
	 */
	public ArrayList<UCallLog> getCallLogs(String uNumber) {
		// The number is normalised by UUtil.getValidNumber first. If the result is empty, an empty
		// list is returned without opening the database, and the normalised value, not the column,
		// is set on each log.
		uNumber = UUtil.getValidNumber(uNumber);
		if (TextUtils.isEmpty(uNumber)) {
			return new ArrayList<UCallLog>();
		}
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(TABLE_CALL_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_NUMBER + "=?", new String[] {
				getUserUid(), uNumber }, null, null, COL_LOG_TIME + " DESC");
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(cursor.getCount());
		if (null != cursor && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				UCallLog log = new UCallLog();
				log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
				long time = cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME));
				log.setTime(time);
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				log.setType(cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE)));
				log.setNumber(uNumber, true);
				logs.add(log);
			}			
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 读取特定状态的通话记录
	 * 
	 * @param uNumber
	 * @param type
	 * @return ArrayList<UCallLog>
	 */
	public ArrayList<UCallLog> getCallLogs(String uNumber, int type) {

		uNumber = UUtil.getValidNumber(uNumber);
		if (TextUtils.isEmpty(uNumber)) {
			return new ArrayList<UCallLog>();
		}

		SQLiteDatabase db = getReadableDatabase();

		// The type is bound as text. Because log_type has INTEGER affinity, SQLite converts the
		// bound "2" to 2 before comparing, so stored type 2 matches.
		Cursor cursor = db.query(TABLE_CALL_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_NUMBER + "=? AND " + COL_LOG_TYPE + "=?",
				new String[] { getUserUid(), uNumber, type+"" }, null, null,
				COL_LOG_TIME + " DESC");
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(cursor.getCount());
		if (null != cursor && cursor.getCount() > 0) {		
			while (cursor.moveToNext()) {
				UCallLog log = new UCallLog();
				log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
				log.setTime(cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME)));
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				log.setNumber(uNumber, true);
				// The type comes from the argument, since the WHERE clause guarantees every row
				// has it.
				log.setType(type);
				logs.add(log);
			}			
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 读取两个号码的所有通话记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 * @return ArrayList<UCallLog>
	 */
	public ArrayList<UCallLog> getCallLogs(String uNumberA, String uNumberB) {
		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);
		// Returns empty only when both numbers are empty. If just one is valid, both values are
		// still bound into the IN list.
		if (TextUtils.isEmpty(uNumberA) && TextUtils.isEmpty(uNumberB)) {
			return new ArrayList<UCallLog>();
		}

		SQLiteDatabase db = getReadableDatabase();

		// Rows of either number come back interleaved, newest first. The number is read from the
		// column so callers can tell which party each row belongs to.
		Cursor cursor = db.query(TABLE_CALL_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_NUMBER + " IN (?,?)", new String[] {
				getUserUid(), uNumberA, uNumberB }, null, null, COL_LOG_TIME
				+ " DESC");
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(cursor.getCount());
		if (null != cursor && cursor.getCount() > 0) {
			
			while (cursor.moveToNext()) {
				UCallLog log = new UCallLog();
				String id = cursor.getString(cursor.getColumnIndex(COL_LOG_ID));
				log.setID(id);
				log.setNumber(cursor.getString(cursor
						.getColumnIndex(COL_LOG_NUMBER)), true);
				long time = cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME));
				log.setTime(time);
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				log.setType(cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE)));
				logs.add(log);
			}			
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 读取两个号码的所有特定状态的通话记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 * @param type
	 * @return ArrayList<UCallLog>
	 */
	public ArrayList<UCallLog> getCallLogs(String uNumberA, String uNumberB,
			int type) {

		// Same as the two-number query above, with an extra type filter bound as text and matched
		// by INTEGER affinity.
		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);
		if (TextUtils.isEmpty(uNumberA) && TextUtils.isEmpty(uNumberB)) {
			return new ArrayList<UCallLog>();
		}

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.query(TABLE_CALL_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_NUMBER + " IN (?,?) AND " + COL_LOG_TYPE
				+ "=?", new String[] { getUserUid(), uNumberA, uNumberB,
				type + "" }, null, null, COL_LOG_TIME + " DESC");
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(cursor.getCount());

		if (null != cursor && cursor.getCount() > 0) {
			
			while (cursor.moveToNext()) {
				UCallLog log = new UCallLog();
				log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
				log.setNumber(cursor.getString(cursor
						.getColumnIndex(COL_LOG_NUMBER)), true);
				long time = cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME));
				log.setTime(time);
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				log.setType(type);
				logs.add(log);
			}			
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 添加索引通话记录
	 * 
	 * @param log
	 */
	public void addIndexCallLog(UCallLog log) {

		// Writes only the index table. Because of replace on conflict, an existing row for the
		// same owner, number and group is overwritten, so this also works as an upsert.
		String number = log.getNumber();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_LOG_ID, log.getID());
		value.put(COL_OWNER_UID, getUserUid());
		value.put(COL_LOG_NUMBER, number);
		value.put(COL_LOG_TYPE, log.getType());
		value.put(COL_LOG_TIME, log.getTime());
		value.put(COL_LOG_DURATION, log.getDuration());
		value.put(COL_LOG_COUNT, log.getNumberLogCount());
		value.put(COL_LOG_GROUP, log.getGroup());
		// insert row
		db.insert(TABLE_INDEX_CALL_LOGS, null, value);
	}

	/**
	 * 更新索引通话记录
	 * 
	 * @param newLog
	 */
	public void updateIndexCallLog(UCallLog newLog) {

		// Matches on the three key columns, which are rewritten with the same values, so only the
		// other columns change. If no row exists, nothing is written, unlike addIndexCallLog.
		String number = newLog.getNumber();
		int group = newLog.getGroup();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_LOG_ID, newLog.getID());
		value.put(COL_OWNER_UID, getUserUid());
		value.put(COL_LOG_NUMBER, number);
		value.put(COL_LOG_TYPE, newLog.getType());
		value.put(COL_LOG_TIME, newLog.getTime());
		value.put(COL_LOG_DURATION, newLog.getDuration());
		value.put(COL_LOG_COUNT, newLog.getNumberLogCount());
		value.put(COL_LOG_GROUP, group);

		db.update((TABLE_INDEX_CALL_LOGS), value, COL_OWNER_UID + "=? AND "
				+ COL_LOG_NUMBER + "=? AND " + COL_LOG_GROUP + "=?",
				new String[] { getUserUid(), number, group + "" });
	}

	/**
	 * 添加通话记录
	 * 
	 * @param log
	 */
	public void addCallLog(UCallLog log) {

		// The detail insert comes first. If a row with the same log_id already exists, Android's
		// insert returns -1 instead of throwing, and the index insert below still runs.
		String number = log.getNumber();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_LOG_ID, log.getID());
		value.put(COL_OWNER_UID, getUserUid());
		value.put(COL_LOG_NUMBER, number);
		value.put(COL_LOG_TYPE, log.getType());
		value.put(COL_LOG_TIME, log.getTime());
		value.put(COL_LOG_DURATION, log.getDuration());
		// insert row
		db.insert(TABLE_CALL_LOGS, null, value);

		// 同时更新索引表
		value.put(COL_LOG_COUNT, log.getNumberLogCount());
		// The index row reuses the values already holding id, owner, number, type, time and
		// duration, and adds count and group. It replaces any earlier row for the same number and
		// group.
		value.put(COL_LOG_GROUP, log.getGroup());
		// insert row
		db.insert(TABLE_INDEX_CALL_LOGS, null, value);
	}

	/**
	 * 删除通话记录
	 * 
	 * @param logId 通话记录ID
	 */
	public void delCallLog(String logId) {

		// Removes only the detail row. The index row for that number is not changed here.
		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND " + COL_LOG_ID
				+ "=?", new String[] { getUserUid(), logId });
	}

	/**
	 * 删除号码相关的通话索引记录
	 * 
	 * @param uNumber
	 */
	public void delIndexCallLog(String uNumber) { 

		// Removes the index rows for every group of the number. Detail rows stay.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?",
					new String[] { getUserUid(), uNumber });
		}
	}

	/**
	 * 删除号码相关的通话索引记录的某一行
	 * 
	 * @param uNumber
	 * @param group
	 */
	public void delIndexCallLog(String uNumber, int group) { 

		// Removes only the index row whose group matches, leaving that number's other groups.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=? AND " + COL_LOG_GROUP + "=?",
					new String[] { getUserUid(), uNumber, group + "" });
		}
	}

	/**
	 * 删除号码相关的所有通话记录
	 * 
	 * @param uNumber
	 */
	public void delAllCallLogs(String uNumber) { 

		// Clears the number from both the index and the detail table.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?",
					new String[] { getUserUid(), uNumber });
			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?",
					new String[] { getUserUid(), uNumber });
		}
	}

	/**
	 * 删除两个号码相关的所有通话记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 */
	public void delAllCallLogs(String uNumberA, String uNumberB) { 

		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);
		// Runs when at least one of the two numbers is valid. Both values are bound into the IN
		// list.
		if (!TextUtils.isEmpty(uNumberA) || !TextUtils.isEmpty(uNumberB)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + " IN (?,?)", new String[] {
					getUserUid(), uNumberA, uNumberB });
			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + " IN (?,?)", new String[] {
					getUserUid(), uNumberA, uNumberB });
		}
	}

	/**
	 * 删除未接听的所有通话记录
	 * 
	 * @param uNumber
	 */
	public void delMissedCallLogs(String uNumber) {
		// Limited to rows whose log_type is 3, in both tables.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=? AND " + COL_LOG_TYPE + "=3",
					new String[] { getUserUid(), uNumber });
			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=? AND " + COL_LOG_TYPE + "=3",
					new String[] { getUserUid(), uNumber });

		}
	}

	/**
	 * 删除两个号码未接听的通话记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 */
	public void delMissedCallLogs(String uNumberA, String uNumberB) {
		
		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);
		// Same log_type 3 filter as above, applied to rows of either number.
		if (!TextUtils.isEmpty(uNumberA) || !TextUtils.isEmpty(uNumberB)) {
			SQLiteDatabase db = getReadableDatabase();

			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + " IN (?,?) AND " + COL_LOG_TYPE + "=3",
					new String[] { getUserUid(), uNumberA, uNumberB });

			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + " IN (?,?) AND " + COL_LOG_TYPE + "=3",
					new String[] { getUserUid(), uNumberA, uNumberB });

		}
	}

	/**
	 * 删除指定的所有通话记录
	 * 
	 * @param uNumber
	 * @param type
	 */
	public void delAllCallLogs(String uNumber, int type) { 

		// Deletes rows of the given type in both tables. The type is bound as text and compared by
		// INTEGER affinity.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();

			db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=? AND " + COL_LOG_TYPE + "=?",
					new String[] { getUserUid(), uNumber, type + "" });
			db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=? AND " + COL_LOG_TYPE + "=?",
					new String[] { getUserUid(), uNumber, type + "" });

		}
	}

	/**
	 * Removes all call data of the current user from both tables, leaving other owners' rows.
	 */
	public void clearCallLogs() {

		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_INDEX_CALL_LOGS, COL_OWNER_UID + "=?",
				new String[] { getUserUid() });
		db.delete(TABLE_CALL_LOGS, COL_OWNER_UID + "=?",
				new String[] { getUserUid() });
	}
	
	
	/**
	 * 读取所有索引的短消息记录
	 * 
	 * @return ArrayList<UMsgLog>
	 */
	public ArrayList<UMsgLog> getIndexMsgLogs() {

		SQLiteDatabase db = getReadableDatabase();
		// One row per number, newest first. Each row holds the latest message and the stored count
		// for that number.
		Cursor cursor = db.query(TABLE_INDEX_MESSAGE_LOGS, null, COL_OWNER_UID
				+ "=?", new String[] { getUserUid() }, null, null, COL_LOG_TIME
				+ " DESC");
		ArrayList<UMsgLog> logs = new ArrayList<UMsgLog>(cursor.getCount());
		if (null != cursor && cursor.getCount() > 0) {
	
			while (cursor.moveToNext()) {
				UMsgLog log = new UMsgLog();
				log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
				log.setNumber(cursor.getString(cursor
						.getColumnIndex(COL_LOG_NUMBER)));
				log.setContent(cursor.getString(cursor
						.getColumnIndex(COL_LOG_CONTENT)));
				log.setTime(cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME)));
				log.setType(cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE)));
				log.setStatus(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_STATUS)));
				log.setDuration(cursor.getInt(cursor
						.getColumnIndex(COL_LOG_DURATION)));
				int number_count = cursor.getInt(cursor
						.getColumnIndex(COL_LOG_COUNT));
				log.setNumberLogCount(number_count);
				// The contact count is copied from the per-number count, as for call logs.
				log.setContactLogCount(log.getNumberLogCount());
				logs.add(log);
			}
		}
		if(cursor != null)
		    cursor.close();
		return logs;
	}

	/**
	 * 读取特定号码的短消息记录
	 * 
	 * @param uNumber
	 * @return ArrayList<UMsgLog>
	 */
	public ArrayList<UMsgLog> getMsgLogs(String uNumber) {

		uNumber = UUtil.getValidNumber(uNumber);
		if (TextUtils.isEmpty(uNumber)) {
			return new ArrayList<UMsgLog>();
		}
		SQLiteDatabase db = getReadableDatabase();
		boolean bTableExists = false;
		// Checks sqlite_master for the detail table before querying it.
		String sql = "SELECT COUNT(*) FROM SQLITE_MASTER "
				+ " WHERE TYPE ='table' AND NAME ='"
				+ TABLE_MESSAGE_LOGS + "' ";
		// 判断表是否存在
		Cursor tabCursor = db.rawQuery(sql, null);
		// COUNT(*) always yields one row. When the count is 0, the table is created, but
		// bTableExists stays false, so that call still returns an empty list.
		if (tabCursor.moveToNext()) {
			int count = tabCursor.getInt(0);
			if (count > 0) {
				bTableExists = true;
			} else {
				db.execSQL(CREATE_TABLE_MESSAGE_LOGS);
			}
		}	
		ArrayList<UMsgLog> logs = new ArrayList<UMsgLog>();
		if (bTableExists) { 
			Cursor cursor = null;
			cursor = db.query(TABLE_MESSAGE_LOGS, null, COL_OWNER_UID
					+ "=? AND " + COL_LOG_NUMBER + "=?", new String[] { getUserUid(), uNumber }, null,
					null, COL_LOG_TIME + " DESC");
			if (null != cursor && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					UMsgLog log = new UMsgLog();
					// Each log gets the normalised argument as its number, not the stored column
					// value.
					log.setNumber(uNumber);
					log.setID(cursor.getString(cursor.getColumnIndex(COL_LOG_ID)));
					log.setContent(cursor.getString(cursor
							.getColumnIndex(COL_LOG_CONTENT)));
					log.setTime(cursor.getLong(cursor.getColumnIndex(COL_LOG_TIME)));
					log.setType(cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE)));
					log.setStatus(cursor.getInt(cursor.getColumnIndex(COL_LOG_STATUS)));
					log.setDuration(cursor.getInt(cursor
							.getColumnIndex(COL_LOG_DURATION)));
					logs.add(log);
				}
			}
			if(cursor != null)
			    cursor.close();
		}
		if (tabCursor != null) {
			tabCursor.close();
		}
		return logs;
	}

	/**
	 * 读取两个号码的所有短消息记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 * @return ArrayList<UMsgLog>
	 */
	public ArrayList<UMsgLog> getMsgLogs(String uNumberA, String uNumberB) {

		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);
		if (TextUtils.isEmpty(uNumberA) && TextUtils.isEmpty(uNumberB)) {
			return new ArrayList<UMsgLog>();
		}

		SQLiteDatabase db = getReadableDatabase();
		ArrayList<UMsgLog> logs = new ArrayList<UMsgLog>();
		// When the database is not open, the method skips the query and returns the empty list.
		if (db.isOpen()) { 
			Cursor cursor = null;
			cursor = db.query(TABLE_MESSAGE_LOGS, null, COL_OWNER_UID
					+ "=? AND " + COL_LOG_NUMBER + " IN (?,?)", new String[] {
					getUserUid(), uNumberA, uNumberB }, null, null, COL_LOG_TIME
					+ " DESC");
			
			if (null != cursor && cursor.getCount() > 0) { 
				while (cursor.moveToNext()) {
					UMsgLog log = new UMsgLog();
					log.setID(cursor
							.getString(cursor.getColumnIndex(COL_LOG_ID)));
					log.setNumber(cursor.getString(cursor
							.getColumnIndex(COL_LOG_NUMBER)));
					log.setContent(cursor.getString(cursor
							.getColumnIndex(COL_LOG_CONTENT)));
					log.setTime(cursor.getLong(cursor
							.getColumnIndex(COL_LOG_TIME)));
					log.setType(cursor.getInt(cursor
							.getColumnIndex(COL_LOG_TYPE)));
					log.setStatus(cursor.getInt(cursor
							.getColumnIndex(COL_LOG_STATUS)));
					log.setDuration(cursor.getInt(cursor
							.getColumnIndex(COL_LOG_DURATION)));
					logs.add(log);
				}
			}
			if(cursor != null)
			    cursor.close();
		}	
		return logs;
	}

	/**
	 * 添加索引短消息记录
	 * 
	 * @param log
	 */
	public void addIndexMsgLog(UMsgLog log) {
		// Writes only the index. Replace on conflict overwrites the previous row for the same
		// owner and number, so the index keeps this log as that number's latest.
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_OWNER_UID, getUserUid());
		value.put(COL_LOG_ID, log.getID());
		value.put(COL_LOG_NUMBER, log.getNumber());
		value.put(COL_LOG_CONTENT, log.getContent());
		value.put(COL_LOG_TIME, log.getTime());
		value.put(COL_LOG_TYPE, log.getType());
		value.put(COL_LOG_STATUS, log.getStatus());
		value.put(COL_LOG_DURATION, log.getDuration());
		value.put(COL_LOG_COUNT, log.getNumberLogCount());
		// insert row
		db.insert(TABLE_INDEX_MESSAGE_LOGS, null, value);
	}

	/**
	 * 更新索引短消息记录
	 * 
	 * @param log
	 */
	public void updateIndexMsgLog(UMsgLog log) {

		// The owner is not among the written values but is kept by the WHERE clause. If the number
		// has no index row, nothing changes.
		String number = log.getNumber();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_LOG_ID, log.getID());
		value.put(COL_LOG_NUMBER, number);
		value.put(COL_LOG_CONTENT, log.getContent());
		value.put(COL_LOG_TIME, log.getTime());
		value.put(COL_LOG_TYPE, log.getType());
		value.put(COL_LOG_STATUS, log.getStatus());
		value.put(COL_LOG_DURATION, log.getDuration());
		value.put(COL_LOG_COUNT, log.getNumberLogCount());

		db.update(TABLE_INDEX_MESSAGE_LOGS, value, COL_OWNER_UID
				+ "=? AND " + COL_LOG_NUMBER + "=?", new String[] {
				getUserUid(), number });
	}

	/**
	 * 添加一条消息记录到本地
	 * 
	 * @param log
	 */
	public void addMsgLog(UMsgLog log) {

		// For contact-add send and receive types, older detail rows of the same type and request
		// key are removed before this one is stored.
		if (UUtil.inSet(log.getType(), new int[] { UMsgLog.MSG_ADD_XMPP_CONTACT_SEND, UMsgLog.MSG_ADD_XMPP_CONTACT_RECV })) {
			adjustSystemMsgLog(log);
		}

		String number = log.getNumber();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		value.put(COL_OWNER_UID, getUserUid());
		value.put(COL_LOG_ID, log.getID());
		value.put(COL_LOG_NUMBER, number);
		value.put(COL_LOG_CONTENT, log.getContent());
		value.put(COL_LOG_TIME, log.getTime());
		value.put(COL_LOG_TYPE, log.getType());
		value.put(COL_LOG_STATUS, log.getStatus());
		value.put(COL_LOG_DURATION, log.getDuration());
		// insert row
		db.insert(TABLE_MESSAGE_LOGS, null, value);

		// The index insert reuses the detail values plus the count, replacing the earlier index
		// row for this number.
		value.put(COL_LOG_COUNT, log.getNumberLogCount());
		// insert row
		db.insert(TABLE_INDEX_MESSAGE_LOGS, null, value);

	}

	/**
	 * 如果要插入系统消息记录，则删除已存在的同类消息。
	 * 
	 * @param log
	 */
	public void adjustSystemMsgLog(UMsgLog log) {

		// Precondition: the content must contain "__", otherwise substring(0, -1) throws. The key
		// is the text before the first "__"; for example, "abc__hi" gives "abc".
		String content = log.getContent();
		int keyEnd = content.indexOf("__");
		String uid = content.substring(0, keyEnd);
		String number = log.getNumber();

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_MESSAGE_LOGS, new String[] { COL_LOG_ID,
				COL_LOG_CONTENT, COL_LOG_TYPE }, COL_OWNER_UID + "=? AND "
				+ COL_LOG_NUMBER + "=?",
				new String[] { getUserUid(), number }, null, null, null);
		if (null != cursor && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String cid = cursor.getString(cursor.getColumnIndex(COL_LOG_ID));
				String ccontent = cursor.getString(cursor
						.getColumnIndex(COL_LOG_CONTENT));
				int ctype = cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE));
				// Every stored message of this owner and number must also contain "__", or this
				// substring throws.
				keyEnd = ccontent.indexOf("__");
				String curid = ccontent.substring(0, keyEnd);
				if (!TextUtils.isEmpty(curid) && curid.equals(uid)) {
					// A row is deleted only when both its key and its type match. For example, an
					// earlier send with key "abc" is removed, while a receive with key "abc" is
					// kept. Index rows are not touched.
					if (log.getType() == ctype) {
						db.delete(
								TABLE_MESSAGE_LOGS,
								COL_OWNER_UID
										+ "=? AND "
										+ COL_LOG_ID
										+ "=?", new String[] { getUserUid(), cid });
					}
				}
			}					
			
		}
		if(cursor != null) {
		    cursor.close();
		}
	}

	/**
	 * 根据日志ID，更新特定的消息记录
	 * 
	 * @param newLog
	 */
	public void updateMsgLog(UMsgLog newLog) {

		// Checks that the row exists for the current user, then overwrites only its status column.
		// All other columns are left as they are.
		String id = newLog.getID();
		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		Cursor cursor = db.query(TABLE_MESSAGE_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_ID + "=?", new String[] { getUserUid(), id },
				null, null, null);
		if (null != cursor && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {								
				int status = newLog.getStatus();
				value.put(COL_LOG_STATUS, status);
				db.update(TABLE_MESSAGE_LOGS, value, COL_OWNER_UID + "=? AND "
						+ COL_LOG_ID + "=?", new String[] { getUserUid(), id });	
			}			
			cursor.close();
		}
	}

	/**
	 * 根据回执更新消息的发送状态
	 * 
	 * @param packet
	 */
	public void updateMsgLog(HashMap<String, String> packet) {

		// A packet with a missing or empty "packetid" is ignored.
		String id = packet.get("packetid");
		if(TextUtils.isEmpty(id)){
			return;
		}
		String status = packet.get("send_status");

		SQLiteDatabase db = getReadableDatabase();

		ContentValues value = new ContentValues();
		Cursor cursor = db.query(TABLE_MESSAGE_LOGS, null, COL_OWNER_UID
				+ "=? AND " + COL_LOG_ID + "=?", new String[] { getUserUid(), id },
				null, null, null);
		// If a row with this id exists for the current user, its status column is overwritten. An
		// id that is not stored changes nothing.
		if (null != cursor && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {		
					int type = cursor.getInt(cursor.getColumnIndex(COL_LOG_TYPE));					
					int value_status = UMsgLog.STATUS_SUCCESS;
					if (UUtil.inSet(type, new int[] { UMsgLog.MSG_TEXT_SEND, UMsgLog.MSG_VOICE_SEND })) {
						value_status = UMsgLog.STATUS_SUCCESS;
					}
					value.put(COL_LOG_STATUS, value_status);
					db.update(TABLE_MESSAGE_LOGS, value, COL_OWNER_UID + "=? AND "
							+ COL_LOG_ID + "=?", new String[] { getUserUid(), id });	
				}	
		
			cursor.close();
		}
	}

	/**
	 * 删除短消息记录
	 * 
	 * @param logId 消息记录ID
	 */
	public void delMsgLog(String logId) {
		// Removes only the detail row. The index row for that number stays.
		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_MESSAGE_LOGS, COL_OWNER_UID + "=? AND "
				+ COL_LOG_ID + "=?", new String[] { getUserUid(), logId });
	}

	/**
	 * 删除索引的短消息记录
	 * 
	 * @param uNumber
	 */
	public void delIndexMsgLog(String uNumber) { 

		// Removes only the index row. The detail messages for that number remain.
		uNumber = UUtil.getValidNumber(uNumber);
		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_MESSAGE_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?", new String[] {
					getUserUid(), uNumber });
		}
	}

	/**
	 * 删除号码相关的所有短消息记录
	 * 
	 * @param uNumber
	 */
	public void delAllMsgLogs(String uNumber) { 

		// Clears the number from both the index and the detail table.
		uNumber = UUtil.getValidNumber(uNumber);

		if (!TextUtils.isEmpty(uNumber)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_MESSAGE_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?", new String[] {
					getUserUid(), uNumber });
			db.delete(TABLE_MESSAGE_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + "=?", new String[] { getUserUid(), uNumber });
		}
	}

	/**
	 * 删除两个号码相关的所有短消息记录
	 * 
	 * @param uNumberA
	 * @param uNumberB
	 */
	public void delAllMsgLogs(String uNumberA, String uNumberB) { 

		uNumberA = UUtil.getValidNumber(uNumberA);
		uNumberB = UUtil.getValidNumber(uNumberB);

		// Runs when at least one number is valid, and removes rows of either number from both
		// tables.
		if (!TextUtils.isEmpty(uNumberA) || !TextUtils.isEmpty(uNumberB)) {
			SQLiteDatabase db = getReadableDatabase();
			db.delete(TABLE_INDEX_MESSAGE_LOGS, COL_OWNER_UID
					+ "=? AND " + COL_LOG_NUMBER + " IN (?,?)", new String[] {
					getUserUid(), uNumberA, uNumberB });
			db.delete(TABLE_MESSAGE_LOGS, COL_OWNER_UID + "=? AND "
					+ COL_LOG_NUMBER + " IN (?,?)", new String[] { getUserUid(),
					uNumberA, uNumberB });
		}
	}

	/**
	 * Removes all message data of the current user from both tables.
	 */
	public void clearMsgLogs() {
		SQLiteDatabase db = getReadableDatabase();
		db.delete(TABLE_INDEX_MESSAGE_LOGS, COL_OWNER_UID + "=?",
				new String[] { getUserUid() });
		db.delete(TABLE_MESSAGE_LOGS, COL_OWNER_UID + "=?",
				new String[] { getUserUid() });
	}
	
	
	/**
	 * 保存推送消息到本地
	 * 
	 * @param notification
	 */
	public void savePushMessage(UPushMsg notification) {

		// Push rows carry no owner, so every user on the device sees the same notifications. The
		// id column is assigned by SQLite on insert.
		SQLiteDatabase db = getWritableDatabase();
		// 要存的值,ContentValues:存的键值对，key是数据行的字段名称
		ContentValues values = new ContentValues();
		values.put(XG_PUSH_MSG_ID, notification.getMsgId());
		values.put(XG_PUSH_TITLE, notification.getTitle());
		values.put(XG_PUSH_CONTENT, notification.getContent());
		values.put(XG_PUSH_ACTIVITY, notification.getActivity());
		values.put(XG_PUSH_URL, notification.getUrl());
		values.put(XG_PUSH_UPDATE_TIME, notification.getUpdateTime());
		db.insert(TABLE_XG_PUSH_MESSAGE, null, values);
	}

	/**
	 * 更新推送消息
	 */
	public void updatePushMessage(UPushMsg notification) {	
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(XG_PUSH_MSG_ID, notification.getMsgId());
		values.put(XG_PUSH_TITLE, notification.getTitle());
		values.put(XG_PUSH_CONTENT, notification.getContent());
		values.put(XG_PUSH_ACTIVITY, notification.getActivity());
		values.put(XG_PUSH_URL, notification.getUrl());
		values.put(XG_PUSH_UPDATE_TIME, notification.getUpdateTime());		
		// Matches by the autoincrement id, so getId() must be non-null for toString to succeed.
		db.update(TABLE_XG_PUSH_MESSAGE,values,XG_PUSH_ID + "=?", new String[] { notification.getId().toString() });		
	}

	/**
	 * 删除推送消息
	 * 
	 * @param id
	 */
	public void deletePushMessage(Integer id) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches rows whose msg_id column equals the decimal text of id.
		db.delete(TABLE_XG_PUSH_MESSAGE, XG_PUSH_MSG_ID + "=?", new String[] { id.toString() });
	}

	/**
	 * 删除 所有的推送消息
	 */
	public void deleteAllPushMessage() {
		SQLiteDatabase db = getWritableDatabase();
		// An empty WHERE clause makes Android's delete issue no WHERE at all, so every push row is
		// removed.
		db.delete(TABLE_XG_PUSH_MESSAGE,"",null);
	}

	/**
	 * 根据分页读取推送消息
	 * 
	 * @param currentPage
	 *            当前页下标
	 * @param lineSize
	 *            每页显示的条数
	 * @param searchContent
	 *            消息id前缀
	 * @return 当前页的信息
	 */
	public List<UPushMsg> queryLimitPush(int currentPage, int lineSize,String searchContent) {
		// Pages are 1-based. For page 3 with 20 per page, the offset is 40, and the limit "40,20"
		// skips 40 rows and returns the next 20.
		String firstResult = String.valueOf((currentPage - 1) * lineSize);
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			// A null or empty search returns all notifications. Otherwise msg_id must start with
			// the text, and any % or _ inside it also act as LIKE wildcards.
			if(searchContent == null || "".equals(searchContent)){
				cursor = db.query(TABLE_XG_PUSH_MESSAGE, 
						new String[]{XG_PUSH_ID,XG_PUSH_MSG_ID, XG_PUSH_TITLE, XG_PUSH_CONTENT, XG_PUSH_ACTIVITY, XG_PUSH_URL, XG_PUSH_UPDATE_TIME},
						null, null, null, null,
						XG_PUSH_UPDATE_TIME + " DESC ", firstResult + "," + lineSize);
			}else{
				cursor = db.query(TABLE_XG_PUSH_MESSAGE, 
						new String[]{XG_PUSH_ID,XG_PUSH_MSG_ID, XG_PUSH_TITLE, XG_PUSH_CONTENT, XG_PUSH_ACTIVITY, XG_PUSH_URL, XG_PUSH_UPDATE_TIME},
						XG_PUSH_MSG_ID + " like ?", new String[] {searchContent + "%"}, null, null,
						XG_PUSH_UPDATE_TIME + " DESC ", firstResult + "," + lineSize);
			}
			List<UPushMsg> notifications = new ArrayList<UPushMsg>();
			// msg_id and update_time are both read with getLong into the UPushMsg constructor.
			while (cursor.moveToNext()) {
				notifications.add(new UPushMsg(cursor.getInt(cursor
						.getColumnIndex(XG_PUSH_ID)), cursor.getLong(cursor
						.getColumnIndex(XG_PUSH_MSG_ID)), cursor.getString(cursor
						.getColumnIndex(XG_PUSH_TITLE)), cursor.getString(cursor
						.getColumnIndex(XG_PUSH_CONTENT)), cursor.getString(cursor
						.getColumnIndex(XG_PUSH_ACTIVITY)), cursor.getString(cursor
						.getColumnIndex(XG_PUSH_URL)), cursor.getLong(cursor
						.getColumnIndex(XG_PUSH_UPDATE_TIME))));
			}
			return notifications;
		} finally {
			// The cursor is closed even when mapping a row throws.
			cursor.close();
		}
	}

	/**
	 * 获取所有推送消息总数
	 */
	public int getPushCount() {
		SQLiteDatabase db = getReadableDatabase();
		// COUNT(*) returns exactly one row, so moveToFirst always succeeds and column 0 holds the
		// total across all users.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_XG_PUSH_MESSAGE, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * 根据id 加载 推送消息内容
	 * @param id
	 * @return
	 */
	public UPushMsg findPsuhMessage(Integer id) {
		SQLiteDatabase db = getReadableDatabase();
		// The limit "1" stops after the first row with this id.
		Cursor cursor = db.query(TABLE_XG_PUSH_MESSAGE, new String[]{XG_PUSH_ID,XG_PUSH_MSG_ID, XG_PUSH_TITLE, XG_PUSH_CONTENT, XG_PUSH_ACTIVITY, XG_PUSH_URL, XG_PUSH_UPDATE_TIME},XG_PUSH_ID + " =?", new String[]{id.toString()}, null,null, null, "1");
		try {
			// Returns null when no notification has this id.
			if(!cursor.moveToFirst()){
				return null;
			}else{
				return new UPushMsg(cursor.getInt(cursor.getColumnIndex(XG_PUSH_ID)),cursor.getLong(cursor
						.getColumnIndex(XG_PUSH_MSG_ID)), cursor.getString(cursor
								.getColumnIndex(XG_PUSH_TITLE)), cursor.getString(cursor
										.getColumnIndex(XG_PUSH_CONTENT)), cursor.getString(cursor
												.getColumnIndex(XG_PUSH_ACTIVITY)), cursor.getString(cursor
														.getColumnIndex(XG_PUSH_URL)), cursor.getLong(cursor
																.getColumnIndex(XG_PUSH_UPDATE_TIME)));
			}
		} finally {
			cursor.close();
		}
	}
}
