/*
 * Looks up a region name for a phone number from a bundled SQLite database. The singleton
 * constructor first copies the raw resource into the app's databases folder if no file is there
 * yet, then opens it through a helper whose schema matches the bundled tables. Mobile numbers go
 * through getIndex, which maps digits 3 to 7 to a row of a sections table and from there to a
 * cities row id. Landline numbers starting with 0 are cut to an area code and matched against the
 * cities citycode column. Every query uses the one readable handle areaDB opened in the
 * constructor.
 */
package com.meldator.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garlero.vphone.R;
import com.meldator.UApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberAreaUtil {
	public static final String CITYCODE = "citycode";
	public final static String NUMBER_AREA = "未知";
	private static final String SECTIONS_TABLE13 = "sections13";
	private static final String SECTIONS_TABLE14 = "sections14";
	private static final String SECTIONS_TABLE15 = "sections15";
	private static final String SECTIONS_TABLE18 = "sections18";
	private static final String CITIES_TABLE_NAME = "cities";
	public static final String _ID = "_id";
	public static final String PROVINCE = "province";
	public static final String DISTRICT = "district";
	public static final String ALPHA = "alpha";
	private static final String CITYINDEX = "cityindex";
	public final static String OPERATOR = "operator";

	/**
	 * Created by getInstance on its first call, without locking.
	 */
	private static NumberAreaUtil numberAreaUtil = null;
	private Context context = null;
	private SQLiteDatabase areaDB = null;// 存放省份名称的表：cities
	private DBHelper dbHelper = null;

	/**
	 * Columns read by the region lookups; wrapperCursor turns each non-null one into a string
	 * entry keyed by column name.
	 */
	private static String[] PROJECTION = new String[] { _ID, PROVINCE, DISTRICT, CITYCODE, };

	private NumberAreaUtil() {
		context = UApplication.getApplication().getApplicationContext();
		dbHelper = new DBHelper(context);
		// The copy must run before the helper opens the file: otherwise the helper would create an
		// empty database at that path with the onCreate schema, and because openDatabase only
		// copies when no file exists, the bundled data would never arrive.
		openDatabase();
		areaDB = dbHelper.getReadableDatabase();
	}

	public static NumberAreaUtil getInstance() {
		if (numberAreaUtil == null)
			numberAreaUtil = new NumberAreaUtil();
		return numberAreaUtil;
	}

	@Override
	public void finalize() {
		areaDB.close();
	}

	private void openDatabase() {
		// Resolves to the databases folder under the app's data directory, the same place the
		// helper opens regins.db from.
		File dir = new File(context.getFilesDir().getParentFile() + "/databases");
		String dbName = context.getFilesDir().getParentFile() + "/databases/regins.db";
		if (!(dir.exists())) {
			dir.mkdir();
		}

		File dbfile = new File(dbName);
		boolean dbexists = dbfile.exists();

		try {
			// An existing file is never overwritten, so a changed bundled resource only reaches
			// devices that have no copy yet.
			if (!dbexists) {
				FileOutputStream fos = new FileOutputStream(context.getFilesDir().getParentFile()
						+ "/databases/regins.db");
				try {
					InputStream is = context.getResources().openRawResource(R.raw.regins);
					// Copies in 1024-byte chunks and then one shorter chunk for the remainder;
					// e.g. 2500 bytes gives two full chunks and a 452-byte tail.
					int length = is.available();
					for (int i = 0; i < length / 1024; i++) {
						byte[] buffer = new byte[1024];
						is.read(buffer);
						fos.write(buffer);
					}
					if (length % 1024 > 0) {
						byte[] buffer = new byte[length % 1024];
						is.read(buffer);
						fos.write(buffer);
					}
					is.close();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 根据电话号码获取地区信息
	 */
	public String getAreaNameByNumber(String number) {
		String mAreaname;
		// Normalizes the input first; both branches below work only on pNumber.
		String pNumber = UUtil.getValidNumber(number);
		try {
			// Mobile numbers: the section tables give a cities row, whose citycode is then looked
			// up again to read province and district.
			if (UUtil.isPhoneNumber(pNumber)) {
				ContentValues cv = null;
				String cityCode = getRegionByPhoneNum(pNumber).getAsString(NumberAreaUtil.CITYCODE);
				cv = getAreaNameByCityCode(cityCode);
				mAreaname = cv.getAsString(NumberAreaUtil.PROVINCE) + cv.getAsString(NumberAreaUtil.DISTRICT);
			} else if (pNumber.length() >= 10 && pNumber.startsWith("0")) {
				String cityCode = getCityCode(pNumber);
				ContentValues cv = null;
				cv = getAreaNameByCityCode(cityCode);
				mAreaname = cv.getAsString(NumberAreaUtil.PROVINCE) + cv.getAsString(NumberAreaUtil.DISTRICT);
			} else {
				mAreaname = " ";
			}
			// A missing cities row leaves both values null, and concatenation then yields the text
			// nullnull, which is mapped to a single space like the other failures.
			if (TextUtils.isEmpty(mAreaname) || TextUtils.equals(mAreaname, "nullnull"))
				mAreaname = " ";
			// For the four listed entries, where province and district repeat the same two
			// characters, only the second copy is kept.
			if (UUtil.inSet(mAreaname, new String[] { "北京北京", "天津天津", "重庆重庆", "上海上海" })) {
				mAreaname = mAreaname.substring(2);
			}
			return mAreaname;
		} catch (Exception e) {
			mAreaname = " ";
			e.printStackTrace();
		} catch (Error e) {
			mAreaname = " ";
			e.printStackTrace();
		}
		return mAreaname;

	}

	/**
	 * True for a + or 00 prefix unless it is followed by 86; e.g. +8613... is false and 0044... is
	 * true.
	 */
	public boolean isInternationalTelphone(String phoneNumber) {
		return !phoneNumber.startsWith("+86") && !phoneNumber.startsWith("0086")
				&& (phoneNumber.startsWith("+") || phoneNumber.startsWith("00"));
	}

	private String getCityCode(String phoneNumber) {
		// The digit after the leading 0 picks the code length: 1 or 2 keep three characters, so
		// 0101234... gives 010; any other digit keeps four. A non-digit there makes parseInt
		// throw.
		int citycodeLong = Integer.parseInt(phoneNumber.substring(1, 2));
		int offset = 0;
		if (citycodeLong == 1 || citycodeLong == 2) {
			offset = 3;
		} else {
			if (phoneNumber.length() < 4) {
				return null;
			} else {
				offset = 4;
			}
		}
		return phoneNumber.substring(0, offset);
	}

	private boolean isMachRegex(String phoneNumber, String regexOperator) {
		// Returns false for an empty number or pattern; otherwise true if the pattern matches
		// anywhere, since find is not anchored.
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(regexOperator))
			return false;
		Pattern p = Pattern.compile(regexOperator);
		Matcher macher = p.matcher(phoneNumber);
		return macher.find();
	}

	/**
	 * 根据电话号码区号获取地区信息
	 */
	public ContentValues getAreaNameByCityCode(String citycode) {
		String[] resultColumns = { NumberAreaUtil._ID, NumberAreaUtil.PROVINCE, NumberAreaUtil.DISTRICT, };
		String province = null;
		String district = null;
		// Rows are ordered by _id, so the first match wins when several cities share a code. With
		// no match, province and district stay null but are still put into the result.
		Cursor cursor = areaDB.query(CITIES_TABLE_NAME, resultColumns,
				NumberAreaUtil.CITYCODE + "=?", new String[] { String.valueOf(citycode) }, null, null,
				NumberAreaUtil._ID);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			province = cursor.getString(1);
			district = cursor.getString(2);
		}
		cursor.close();
		ContentValues cv = new ContentValues();
		cv.put(NumberAreaUtil.PROVINCE, province);
		cv.put(NumberAreaUtil.DISTRICT, district);
		return cv;
	}

	/**
	 * 根据电话好区号获取地区信息
	 */
	public ContentValues getRegionByCitycode(String citycode) {
		// Gives an empty ContentValues, never null, for an empty code or no matching row.
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(citycode)) {
			Cursor cursor = areaDB.query(CITIES_TABLE_NAME, PROJECTION, NumberAreaUtil.CITYCODE + "=?",
					new String[] { citycode }, null, null, null);
			if (cursor != null && cursor.getCount() != 0) {
				values = wrapperCursor(cursor);
			}
			cursor.close();
		}
		return values;
	}

	public ContentValues getRegionByPhoneNum(String PhoneNumber) {
		// Zero from getIndex means no table for the prefix or no range row. The query is then
		// skipped and the values stay empty, so the caller's getAsString gives null.
		int index = getIndex(PhoneNumber);
		ContentValues values = new ContentValues();
		if (index != 0) {
			// index is an int, so only digits are concatenated into the selection.
			Cursor cursor = areaDB.query(CITIES_TABLE_NAME, PROJECTION, "_id=" + index, null, null, null, null);
			if (cursor != null && cursor.getCount() != 0) {
				values = wrapperCursor(cursor);
			}
			cursor.close();

		}
		return values;
	}

	private ContentValues wrapperCursor(Cursor cursor) {
		ContentValues values = new ContentValues();
		if (cursor != null) {
			cursor.moveToFirst();
			// The cast relies on the cursor coming from SQLiteDatabase.query.
			SQLiteCursor c = (SQLiteCursor) cursor;
			for (int i = 0; i < c.getColumnCount(); ++i) {
				final String key = c.getColumnName(i);
				if (!c.isNull(i)) {
					// Both branches read text, so numeric columns such as citycode come back as
					// strings. Null columns are left out, and getAsString then returns null for
					// them.
					if (c.isLong(i)) {
						values.put(key, c.getString(i));
					} else {
						values.put(key, c.getString(i));
					}
				}
			}
		}
		return values;
	}

	private int getIndex(String phoneNumber) {

		// Digits 3 to 7 form the section key; a number shorter than seven characters makes
		// substring throw.
		String section = phoneNumber.substring(2, 7);
		String table = null;
		// Only the prefixes 13, 14, 15 and 18 have tables; any other prefix returns 0 without a
		// query.
		if (phoneNumber.startsWith("13")) {
			table = SECTIONS_TABLE13;
		} else if (phoneNumber.startsWith("14")) {
			table = SECTIONS_TABLE14;
		} else if (phoneNumber.startsWith("15")) {
			table = SECTIONS_TABLE15;
		} else if (phoneNumber.startsWith("18")) {
			table = SECTIONS_TABLE18;
		}

		int id = 0;
		int index = 0;
		if (table == null) {
			index = 0;
		} else {
			// Section rows hold range starts, so the largest _id not above the section is the
			// range containing it; e.g. section 80000 with rows 79000 and 81000 picks 79000.
			final String field = "max(" + _ID + ")";
			final String PROJECTION1[] = new String[] { field };
			Cursor cursor = areaDB.query(table, PROJECTION1, _ID + "<=?", new String[] { section }, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getInt(0);
				}
				cursor.close();
			}
			final String PROJECTION2[] = new String[] { CITYINDEX };
			// Second step reads the city index of that range row; index stays 0 when no row
			// matches.
			cursor = areaDB.query(table, PROJECTION2, _ID + "=?", new String[] { id + "" }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					index = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return index;
	}

	private int getCityCodeIndexFromUnicomSmsc(String smscNumber) {
		// Same two-step range lookup as getIndex but only against sections13, keyed by the four
		// characters at positions 4 to 7 parsed as an integer; e.g. 1234 there finds the largest
		// _id up to 1234.
		int subNumber = Integer.parseInt(smscNumber.substring(4, 8));
		final String field = "max(" + _ID + ")";
		final String PROJECTION1[] = new String[] { field };
		int id = 0;
		int index = 0;
		Cursor cursor = areaDB.query(SECTIONS_TABLE13, PROJECTION1, _ID + "<=" + subNumber, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
			}
			cursor.close();
		}
		final String PROJECTION2[] = new String[] { CITYINDEX };
		cursor = areaDB.query(SECTIONS_TABLE13, PROJECTION2, _ID + "=" + id, null, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				index = cursor.getInt(0);
			}
			cursor.close();
		}
		return index;
	}

	/**
	 * Only opens the file the outer class copied; onCreate and onUpgrade build empty tables with
	 * the layout the queries expect.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		/**
		 * If the copied file records a lower version than this, opening it runs onUpgrade, which
		 * drops the lookup tables and recreates them empty.
		 */
		private static final int DATABASE_VERSION = 5;
		private static String DATABASE_NAME = "regins.db";
		public static String createCitiesTable = "CREATE TABLE cities(_id INTEGER PRIMARY KEY,province TEXT,district TEXT,"
				+ "alpha TEXT,citycode INTEGER NOT NULL DEFAULT 0);";
		private String createSectionsTable13 = "CREATE TABLE sections13(_id INTEGER PRIMARY KEY,cityindex INTEGER NOT NULL DEFAULT 0);";
		private String createSectionsTable14 = "CREATE TABLE sections14(_id INTEGER PRIMARY KEY,cityindex INTEGER NOT NULL DEFAULT 0);";
		private String createSectionsTable15 = "CREATE TABLE sections15(_id INTEGER PRIMARY KEY,cityindex INTEGER NOT NULL DEFAULT 0);";
		private String createSectionsTable18 = "CREATE TABLE sections18(_id INTEGER PRIMARY KEY,cityindex INTEGER NOT NULL DEFAULT 0);";

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createCitiesTable);
			db.execSQL(createSectionsTable13);
			db.execSQL(createSectionsTable14);
			db.execSQL(createSectionsTable15);
			db.execSQL(createSectionsTable18);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops every table, alarms included, before rebuilding, so all lookup data is lost.
			db.execSQL("DROP TABLE IF EXISTS alarms");
			db.execSQL("DROP TABLE IF EXISTS cities");
			db.execSQL("DROP TABLE IF EXISTS sections13");
			db.execSQL("DROP TABLE IF EXISTS sections14");
			db.execSQL("DROP TABLE IF EXISTS sections15");
			db.execSQL("DROP TABLE IF EXISTS sections18");
			onCreate(db);
		}
	}
}
