/*
 * Reads and writes rows of the groups and announcements tables for one group id at a time. Each
 * method fetches a database handle from DbHelper.getInstance(), and column names come from
 * GroupInfoDao.
 */
package cn.zensaro.biz.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zensaro.biz.model.GroupModel;
import cn.zensaro.biz.util.MessageUtils;
import cn.jpush.im.android.api.model.GroupAnnouncement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class GroupDao {
	private static final String WHERE_ID = "group_id=?";

	private GroupDao() {
	}

	public static boolean exists(long id) {
		return DbHelper.countByGroup(DbHelper.TABLE_GROUPS, id) > 0;
	}

	public static void save(GroupModel model) {
		// Persists only the flag column of the model.
		updateFlag(model.getGroupID(), model.getFlag());
	}

	public static void updateFlag(long id, int flag) {
		ContentValues values = new ContentValues();
		values.put(GroupInfoDao.COLUMN_FLAG, flag);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// If no row has this id, nothing is written and no row is created.
		db.update(DbHelper.TABLE_GROUPS, values, WHERE_ID, new String[] {String.valueOf(id)});
	}

	/**
	 * 更新群设置；values中没有groups表的列时不做任何修改
	 */
	public static void updateSetting(long id, int isAtAllAtMe, ContentValues values) {
		// Only the filtered values decide whether an update happens.
		ContentValues filtered = DbHelper.filter(values, GroupInfoDao.COLUMNS);
		if (filtered.size() == 0) {
			return;
		}
		// at_all is added after the empty check. Values holding only at_all still pass the check,
		// but their at_all is then overwritten by isAtAllAtMe.
		filtered.put(GroupInfoDao.COLUMN_AT_ALL, isAtAllAtMe);
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		db.update(DbHelper.TABLE_GROUPS, filtered, WHERE_ID, new String[] {String.valueOf(id)});
	}

	/**
	 * 删除群及其公告
	 */
	public static boolean delete(long id) {
		String[] args = new String[] {String.valueOf(id)};
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		int count = db.delete(DbHelper.TABLE_GROUPS, WHERE_ID, args);
		// The result is true if either table lost rows. group_members and id_sets rows are left as
		// they are.
		count += db.delete(DbHelper.TABLE_ANNOUNCEMENTS, WHERE_ID, args);
		return count > 0;
	}

	public static boolean hasAnnouncements(long id) {
		return DbHelper.countByGroup(DbHelper.TABLE_ANNOUNCEMENTS, id) > 0;
	}

	public static boolean deleteAnnouncements(long id) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		return db.delete(DbHelper.TABLE_ANNOUNCEMENTS, WHERE_ID, new String[] {String.valueOf(id)}) > 0;
	}

	public static <T extends GroupAnnouncement> void saveAnnouncements(Collection<T> announcements) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// All inserts share one transaction. insert returns -1 rather than throwing on a failed
		// row, so the other rows still commit.
		db.beginTransaction();
		try {
			for (T announcement : announcements) {
				ContentValues values = new ContentValues();
				values.put("group_id", announcement.getGroupID());
				values.put("id", announcement.getId());
				values.put("text", announcement.getText());
				values.put("top_time", announcement.getTopTime());
				values.put("ctime", announcement.getCtime());
				// Plain insert: saving the same announcement twice leaves two rows.
				db.insert(DbHelper.TABLE_ANNOUNCEMENTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Appends to the caller's list and returns it. Because group_id is the primary key, at most
	 * one model is added.
	 */
	public static List<GroupModel> queryModels(List<GroupModel> into, long id) {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(DbHelper.TABLE_GROUPS, new String[] {GroupInfoDao.COLUMN_GROUP_ID,
				GroupInfoDao.COLUMN_FLAG}, WHERE_ID, new String[] {String.valueOf(id)}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Column indexes 0 and 1 follow the projection order of group_id, then flag.
				into.add(new GroupModel(cursor.getLong(0), cursor.getInt(1)));
			}
		} finally {
			cursor.close();
		}
		return into;
	}

	/**
	 * 查询群公告，按置顶时间和创建时间排序
	 */
	public static List<GroupAnnouncement> queryAnnouncements(List<GroupAnnouncement> into, long id) {
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(DbHelper.TABLE_ANNOUNCEMENTS, new String[] {"group_id", "id", "text",
				"top_time", "ctime"}, WHERE_ID, new String[] {String.valueOf(id)}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				into.add(new GroupAnnouncement(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
						cursor.getLong(3), cursor.getLong(4)));
			}
		} finally {
			cursor.close();
		}
		// The whole list is sorted, including entries the caller already had in it.
		Collections.sort(into, new MessageUtils.AnnouncementComparator());
		return into;
	}
}
