/*
 * Tracks whether a group is enabled, who owns it, and its member rows. Saving members enables the
 * group and creates its row if needed, while clearing members disables it. Member updates filter
 * values through MEMBER_COLUMNS. Multi-row writes run inside one transaction each.
 */
package cn.zensaro.biz.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zensaro.biz.model.GroupMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GroupStatusDao {
	/**
	 * The set matches the columns of group_members and is used by updateMembers.
	 */
	private static final Set<String> MEMBER_COLUMNS = new HashSet<String>(Arrays.asList("group_id", "uid",
			"nickname", "level", "muted", "join_time"));

	private static final String WHERE_ID = "group_id=?";
	private static final String WHERE_MEMBER = "group_id=? AND uid=?";

	private GroupStatusDao() {
	}

	public static boolean exists(long id) {
		return GroupDao.exists(id);
	}

	public static boolean isEnabled(long id) {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(DbHelper.TABLE_GROUPS, new String[] {GroupInfoDao.COLUMN_ENABLED}, WHERE_ID,
				new String[] {String.valueOf(id)}, null, null, null);
		try {
			// Only a stored value of exactly 1 counts. A missing row or the default 0 gives false.
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 群主uid，没有则返回0
	 */
	public static long queryOwner(long id) {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(DbHelper.TABLE_GROUPS, new String[] {GroupInfoDao.COLUMN_OWNER}, WHERE_ID,
				new String[] {String.valueOf(id)}, null, null, null);
		try {
			// A stored owner of 0, the schema default, cannot be told apart from a missing group.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		} finally {
			cursor.close();
		}
	}

	public static boolean updateOwner(long id, long oldOwner, long newOwner) {
		ContentValues values = new ContentValues();
		values.put(GroupInfoDao.COLUMN_OWNER, newOwner);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// The owner changes only if it still equals oldOwner. With owner 5, (id, 5, 9) returns
		// true, and a later (id, 5, 7) returns false.
		return db.update(DbHelper.TABLE_GROUPS, values, "group_id=? AND owner=?",
				new String[] {String.valueOf(id), String.valueOf(oldOwner)}) > 0;
	}

	public static boolean updateMemberName(long id, long uid, String name) {
		ContentValues values = new ContentValues();
		values.put("nickname", name);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// Returns false when the member row does not exist, because nothing is inserted.
		return db.update(DbHelper.TABLE_MEMBERS, values, WHERE_MEMBER,
				new String[] {String.valueOf(id), String.valueOf(uid)}) > 0;
	}

	/**
	 * 删除全部成员并把群置为不可用
	 */
	public static void clearMembers(long id) {
		String[] args = new String[] {String.valueOf(id)};
		ContentValues values = new ContentValues();
		values.put(GroupInfoDao.COLUMN_ENABLED, 0);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// Members are deleted first, then the group row is marked disabled. A missing group row is
		// not created.
		db.delete(DbHelper.TABLE_MEMBERS, WHERE_ID, args);
		db.update(DbHelper.TABLE_GROUPS, values, WHERE_ID, args);
	}

	public static boolean deleteMembers(long id, Collection<Long> uids) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (Long uid : uids) {
				// A uid repeated in the collection adds 0 on its second pass.
				count += db.delete(DbHelper.TABLE_MEMBERS, WHERE_MEMBER,
						new String[] {String.valueOf(id), String.valueOf(uid)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count > 0;
	}

	/**
	 * 只更新属于group_members表的列
	 */
	public static boolean updateMembers(long id, List<Long> uids, ContentValues values) {
		// If nothing survives the filter, the method returns false without opening a transaction.
		ContentValues filtered = DbHelper.filter(values, MEMBER_COLUMNS);
		if (filtered.size() == 0) {
			return false;
		}
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (Long uid : uids) {
				count += db.update(DbHelper.TABLE_MEMBERS, filtered, WHERE_MEMBER,
						new String[] {String.valueOf(id), String.valueOf(uid)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count > 0;
	}

	/**
	 * 没有保存任何成员时需要刷新
	 */
	public static boolean needsRefresh(long id) {
		// A group with no member rows, or an unknown group, reports true.
		return DbHelper.countByGroup(DbHelper.TABLE_MEMBERS, id) == 0;
	}

	/**
	 * 插入或替换成员，群不存在则创建，并置为可用
	 */
	public static boolean saveMembers(long id, Collection<GroupMember> members) {
		String[] args = new String[] {String.valueOf(id)};
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		boolean changed = false;
		db.beginTransaction();
		try {
			for (GroupMember member : members) {
				ContentValues values = new ContentValues();
				values.put("group_id", id);
				values.put("uid", member.getUid());
				values.put("nickname", member.getNickname());
				values.put("level", member.getLevel());
				// The Boolean is stored as 1 or 0 in muted.
				values.put("muted", member.isMuted());
				values.put("join_time", member.getJoinGroupTime());
				// CONFLICT_REPLACE overwrites the whole row for an existing (group_id, uid).
				// Members missing from the collection keep their rows.
				if (db.insertWithOnConflict(DbHelper.TABLE_MEMBERS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE) != -1) {
					changed = true;
				}
			}
			// This runs even when members is empty, so an empty save still enables the group.
			ContentValues group = new ContentValues();
			group.put(GroupInfoDao.COLUMN_ENABLED, 1);
			if (db.update(DbHelper.TABLE_GROUPS, group, WHERE_ID, args) > 0) {
				changed = true;
			} else {
				// A missing group gets a bare row: enabled 1, with schema defaults for the other
				// columns.
				group.put(GroupInfoDao.COLUMN_GROUP_ID, id);
				if (db.insert(DbHelper.TABLE_GROUPS, null, group) != -1) {
					changed = true;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return changed;
	}
}
