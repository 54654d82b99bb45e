/*
 * Opens and creates the group database. It defines four tables and recreates the helper whenever
 * SdkEnvironment.context changes. It also offers two shared helpers: row counts by group_id, and
 * trimming ContentValues to a known column set.
 */
package cn.zensaro.biz.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zensaro.biz.SdkEnvironment;

import java.util.Set;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "im_groups.db";
	private static final int DB_VERSION = 1;

	static final String TABLE_GROUPS = "groups";
	static final String TABLE_MEMBERS = "group_members";
	static final String TABLE_ANNOUNCEMENTS = "announcements";
	static final String TABLE_ID_SETS = "id_sets";

	private static DbHelper instance;
	private static Context instanceContext;

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 以SdkEnvironment.context创建，context变化时重建
	 */
	public static synchronized DbHelper getInstance() {
		// Compares by reference, so a different Context object triggers a rebuild even if it wraps
		// the same app.
		if (instance == null || instanceContext != SdkEnvironment.context) {
			if (instance != null) {
				// The old helper is closed before it is replaced, so its open database handle is
				// released.
				instance.close();
			}
			instanceContext = SdkEnvironment.context;
			instance = new DbHelper(instanceContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// group_id is the primary key of groups, so each group has at most one row.
		db.execSQL("CREATE TABLE groups (group_id INTEGER PRIMARY KEY, name TEXT, description TEXT,"
				+ " level INTEGER DEFAULT 0, flag INTEGER DEFAULT 0, avatar TEXT, max_member_count INTEGER DEFAULT 0,"
				+ " type INTEGER DEFAULT 0, owner INTEGER DEFAULT 0, receipt_enabled INTEGER DEFAULT 0,"
				+ " cache_group INTEGER DEFAULT 0, at_all INTEGER DEFAULT 0, enabled INTEGER DEFAULT 0)");
		// The composite primary key allows one row per (group_id, uid).
		db.execSQL("CREATE TABLE group_members (group_id INTEGER, uid INTEGER, nickname TEXT,"
				+ " level INTEGER DEFAULT 0, muted INTEGER DEFAULT 0, join_time INTEGER DEFAULT 0,"
				+ " PRIMARY KEY (group_id, uid))");
		// announcements has no key, so identical rows can coexist.
		db.execSQL("CREATE TABLE announcements (group_id INTEGER, id INTEGER, text TEXT,"
				+ " top_time INTEGER DEFAULT 0, ctime INTEGER DEFAULT 0)");
		// id_sets allows one row per (set_key, uid), and this is what CONFLICT_IGNORE inserts rely
		// on.
		db.execSQL("CREATE TABLE id_sets (set_key TEXT, uid INTEGER, max_seq INTEGER DEFAULT 0, UNIQUE (set_key, uid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all four tables, so every cached row is lost before onCreate
		// rebuilds them.
		db.execSQL("DROP TABLE IF EXISTS groups");
		db.execSQL("DROP TABLE IF EXISTS group_members");
		db.execSQL("DROP TABLE IF EXISTS announcements");
		db.execSQL("DROP TABLE IF EXISTS id_sets");
		onCreate(db);
	}

	/**
	 * 表中属于该群的行数
	 */
	static long countByGroup(String table, long groupId) {
		// Works only on tables that have a group_id column; id_sets has none.
		return DatabaseUtils.queryNumEntries(getInstance().getReadableDatabase(), table, "group_id=?",
				new String[] {String.valueOf(groupId)});
	}

	/**
	 * 只保留表中存在的列
	 */
	static ContentValues filter(ContentValues values, Set<String> columns) {
		// The copy is edited while iteration runs over the original's keys. For example, {name,
		// foo} filtered by COLUMNS leaves {name}.
		ContentValues result = new ContentValues(values);
		for (String key : values.keySet()) {
			if (!columns.contains(key)) {
				result.remove(key);
			}
		}
		return result;
	}
}
