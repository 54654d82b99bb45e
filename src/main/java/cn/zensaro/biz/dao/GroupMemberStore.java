/*
 * Stores ordered uid sets under string keys in the id_sets table. Methods load a set, add one uid
 * or many uids, and drop a whole set. saveMembers also records each uid in GroupMemberCache after
 * the rows commit. Returned Tasks come from Task.forResult, so they are already complete.
 */
package cn.zensaro.biz.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bolts.Task;
import cn.zensaro.biz.cache.GroupMemberCache;
import cn.zensaro.biz.protocol.proto.GroupProto;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GroupMemberStore {
	private static final String WHERE_KEY = "set_key=?";

	private GroupMemberStore() {
	}

	/**
	 * 读取key对应的uid集合，按保存顺序
	 */
	public static Set<Long> loadMembers(String key) {
		Set<Long> result = new LinkedHashSet<Long>();
		SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		Cursor cursor = db.query(DbHelper.TABLE_ID_SETS, new String[] {"uid"}, WHERE_KEY, new String[] {key},
				null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public static Task<Long> saveMember(long uid, long maxSeq, String key) {
		insert(DbHelper.getInstance().getWritableDatabase(), key, uid, maxSeq);
		return Task.forResult(uid);
	}

	public static Task<Void> saveMembers(Collection<GroupProto.MemberInfo> models, String key, long groupId) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		db.beginTransaction();
		try {
			for (GroupProto.MemberInfo model : models) {
				// Bulk inserts use max_seq 0.
				insert(db, key, model.getUid(), 0L);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The cache is updated only after the transaction ends. If an insert throws, this loop
		// never runs.
		for (GroupProto.MemberInfo model : models) {
			GroupMemberCache.getInstance().cacheMember(groupId, model.getUid());
		}
		return Task.forResult(null);
	}

	public static void invalidate(String key) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// Removes every uid stored under the key in one statement.
		db.delete(DbHelper.TABLE_ID_SETS, WHERE_KEY, new String[] {key});
	}

	private static void insert(SQLiteDatabase db, String key, long uid, long maxSeq) {
		ContentValues values = new ContentValues();
		values.put("set_key", key);
		values.put("uid", uid);
		values.put("max_seq", maxSeq);
		// CONFLICT_IGNORE keeps an existing (set_key, uid) row unchanged, so its original max_seq
		// survives a later save.
		db.insertWithOnConflict(DbHelper.TABLE_ID_SETS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
}
