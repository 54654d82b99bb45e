/*
 * Maps the groups table and reads a group's member rows. query builds a GroupInfo from both
 * tables, and update and save write the group row. COLUMNS is the list of allowed columns that
 * DbHelper.filter applies here and in GroupDao.updateSetting.
 */
package cn.zensaro.biz.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zensaro.biz.model.GroupInfo;
import cn.zensaro.biz.model.GroupMember;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class GroupInfoDao {
	public static final String COLUMN_GROUP_ID = "group_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_LEVEL = "level";
	public static final String COLUMN_FLAG = "flag";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_MAX_MEMBER_COUNT = "max_member_count";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_OWNER = "owner";
	public static final String COLUMN_RECEIPT_ENABLED = "receipt_enabled";
	public static final String COLUMN_CACHE_GROUP = "cache_group";
	public static final String COLUMN_AT_ALL = "at_all";
	public static final String COLUMN_ENABLED = "enabled";

	/**
	 * Every column of the groups table is listed, so filtered values can never name an unknown
	 * column.
	 */
	static final Set<String> COLUMNS = new HashSet<String>(Arrays.asList(COLUMN_GROUP_ID, COLUMN_NAME,
			COLUMN_DESCRIPTION, COLUMN_LEVEL, COLUMN_FLAG, COLUMN_AVATAR, COLUMN_MAX_MEMBER_COUNT, COLUMN_TYPE,
			COLUMN_OWNER, COLUMN_RECEIPT_ENABLED, COLUMN_CACHE_GROUP, COLUMN_AT_ALL, COLUMN_ENABLED));

	private static final String WHERE_ID = "group_id=?";

	private GroupInfoDao() {
	}

	/**
	 * 查询群信息（含群主和成员），没有则返回null
	 */
	public static GroupInfo query(long id) {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		String[] args = new String[] {String.valueOf(id)};
		GroupInfo info = null;
		Cursor cursor = db.query(DbHelper.TABLE_GROUPS, new String[] {COLUMN_NAME, COLUMN_DESCRIPTION,
				COLUMN_LEVEL, COLUMN_FLAG, COLUMN_AVATAR, COLUMN_MAX_MEMBER_COUNT, COLUMN_TYPE, COLUMN_OWNER,
				COLUMN_RECEIPT_ENABLED, COLUMN_CACHE_GROUP}, WHERE_ID, args, null, null, null);
		try {
			// Cursor indexes follow the projection order. enabled and at_all are not read here.
			if (cursor.moveToFirst()) {
				info = new GroupInfo(id);
				info.setName(cursor.getString(0));
				info.setDescription(cursor.getString(1));
				info.setLevel(cursor.getInt(2));
				info.setFlag(cursor.getInt(3));
				info.setAvatar(cursor.getString(4));
				info.setMaxMemberCount(cursor.getInt(5));
				info.setType(cursor.getInt(6));
				info.setOwner(cursor.getLong(7));
				// receipt_enabled and cache_group are stored as integers, and any nonzero value
				// becomes true.
				info.updateFrom(info, cursor.getInt(8) != 0, cursor.getInt(9) != 0);
			}
		} finally {
			cursor.close();
		}
		// A missing group row returns before the members table is queried.
		if (info == null) {
			return null;
		}
		// LinkedHashMap keeps members in cursor order, keyed by uid.
		Map<Long, GroupMember> members = new LinkedHashMap<Long, GroupMember>();
		cursor = db.query(DbHelper.TABLE_MEMBERS, new String[] {"uid", "nickname", "level", "muted", "join_time"},
				WHERE_ID, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				long uid = cursor.getLong(0);
				members.put(uid, new GroupMember(uid, cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3) != 0, cursor.getLong(4)));
			}
		} finally {
			cursor.close();
		}
		info.setMembers(members);
		return info;
	}

	/**
	 * 只更新属于groups表的列
	 */
	public static boolean update(long id, ContentValues values) {
		// false is returned both when no allowed column remains and when no row matched the id.
		ContentValues filtered = DbHelper.filter(values, COLUMNS);
		if (filtered.size() == 0) {
			return false;
		}
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		return db.update(DbHelper.TABLE_GROUPS, filtered, WHERE_ID, new String[] {String.valueOf(id)}) > 0;
	}

	/**
	 * 插入或更新群信息，enabled和成员不变
	 */
	public static boolean save(GroupInfo info, boolean receiptEnable, boolean cacheGroup) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, info.getGroupName());
		values.put(COLUMN_DESCRIPTION, info.getDescription());
		values.put(COLUMN_LEVEL, info.getLevel());
		values.put(COLUMN_FLAG, info.getFlag());
		values.put(COLUMN_AVATAR, info.getAvatar());
		values.put(COLUMN_MAX_MEMBER_COUNT, info.getMaxMemberCount());
		values.put(COLUMN_TYPE, info.getType());
		values.put(COLUMN_OWNER, info.getOwner());
		// ContentValues stores these Booleans as integers, 1 or 0, which query reads back with the
		// != 0 tests.
		values.put(COLUMN_RECEIPT_ENABLED, receiptEnable);
		values.put(COLUMN_CACHE_GROUP, cacheGroup);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// Update first: an existing row is changed in place and group_id never has to be written.
		if (db.update(DbHelper.TABLE_GROUPS, values, WHERE_ID, new String[] {String.valueOf(info.getGroupID())}) > 0) {
			return true;
		}
		// group_id is added only for the insert. enabled then takes its schema default of 0.
		values.put(COLUMN_GROUP_ID, info.getGroupID());
		return db.insert(DbHelper.TABLE_GROUPS, null, values) != -1;
	}
}
