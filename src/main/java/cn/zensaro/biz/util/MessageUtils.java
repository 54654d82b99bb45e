/*
 * Static helpers shared by the messaging SDK: they estimate server time from the last sync,
 * deliver results to BasicCallback and ProgressUpdateCallback objects on the executor each
 * callback asks for, and trim oversized ID sets. They also validate API arguments and session
 * state before work starts, resolve display names for users and group members, and supply
 * comparators for sorting. Argument and state checks report failures through callResult, which
 * always posts asynchronously, so a caller's callback runs after the check returns false. All log
 * text and the tag come from the strings table built in the static initializer, so that block must
 * finish before any method logs.
 */
package cn.zensaro.biz.util;

import android.text.TextUtils;

import cn.zensaro.biz.SdkEnvironment;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.GroupCache;
import cn.zensaro.biz.cache.UserCache;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.biz.message.SendingMessages;
import cn.zensaro.biz.model.GroupInfo;
import cn.zensaro.biz.model.GroupMember;
import cn.zensaro.biz.model.InternalUserInfo;
import cn.zensaro.biz.dao.GroupMemberStore;
import cn.zensaro.biz.store.UserStore;
import cn.zensaro.common.log.Logger;
import bolts.Task;
import cn.zensaro.network.nativehttp.client.NativeHttpClient;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.GroupAnnouncement;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class MessageUtils {
    /**
     * Created lazily by getNativeHttp and reused for the life of the class; access goes through
     * that synchronized method.
     */
    private static NativeHttpClient nativeHttp;
    /**
     * Holds 21 interned strings. Slot 1 is the first argument of every Logger call in this class,
     * and the other slots are message fragments or callback messages.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table.
    static {
        // One slot per decoded entry, filled in order from index 0 to 20.
        String[] decoded = new String[21];
        int index = 0;
        String encoded = "";
        // Starting at -1 sends the first finished string to the default branch, which fills slot 0
        // and sets step to 0. Each later step fills the next slot, so step n stores into slot n +
        // 1.
        int step = -1;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int skipDecode;
            if (length == 1) {
                skipDecode = 0;
            } else {
                skipDecode = 1;
            }
            while (true) {
                if (skipDecode == 0) {
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[pos];
                        int key;
                        // The key repeats every five characters. For example, the character at
                        // position 7 gets 7 % 5 = 2 and is XORed with the case 2 value.
                        switch (keyPos % 5) {
                            case 0:
                                key = 112;
                                break;
                            case 1:
                                key = 50;
                                break;
                            case 2:
                                key = 64;
                                break;
                            case 3:
                                key = 97;
                                break;
                            default:
                                key = 40;
                                break;
                        }
                        buffer[pos] = (char) (key ^ c);
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    skipDecode = 1;
                    continue;
                }
                // When pos reaches the length, every character of the current entry has been
                // processed, so the buffer becomes a string and the step switch decides where it
                // goes.
                if (length <= pos) {
                    String intern = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decoded[index] = intern;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[index] = intern;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[index] = intern;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[index] = intern;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            decoded[index] = intern;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            decoded[index] = intern;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            decoded[index] = intern;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            decoded[index] = intern;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            decoded[index] = intern;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            decoded[index] = intern;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            decoded[index] = intern;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            decoded[index] = intern;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            decoded[index] = intern;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            decoded[index] = intern;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            decoded[index] = intern;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            decoded[index] = intern;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            decoded[index] = intern;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            decoded[index] = intern;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            decoded[index] = intern;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            decoded[index] = intern;
                            // The table is assigned only after slot 20 is written, so the field is
                            // set exactly once, with a fully populated array.
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = intern;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                skipDecode = 0;
            }
        }
    }

    // Server time at the last sync plus the local time elapsed since then.
    public static long getCurrentServerTime() {
        long syncedServerTime = UserSession.getSyncedServerTime();
        long syncedLocalTime = UserSession.getSyncedLocalTime();
        Logger.debug(strings[1], strings[20] + syncedServerTime + strings[19] + syncedLocalTime);
        // The local time elapsed since the sync is added to the synced server time. With server
        // 1,000,000, local 900,000 and now 905,000, the result is 905,000 − 900,000 + 1,000,000 =
        // 1,005,000.
        return System.currentTimeMillis() - syncedLocalTime + syncedServerTime;
    }

    /**
     * Returns the stored sync value as it is, with no elapsed-time offset, unlike
     * getCurrentServerTime.
     */
    public static synchronized long getServerTime() {
        long serverTime = UserSession.getSyncedServerTime();
        Logger.debug(strings[1], strings[2] + serverTime);
        return serverTime;
    }

    /**
     * Always takes the asynchronous path, so the callback never runs inside the caller's stack
     * frame.
     */
    public static void callResult(BasicCallback basicCallback, int code, String msg, Object... extras) {
        dispatchResult(false, basicCallback, code, msg, extras);
    }

    // When runNow is false the callback is posted to the executor it asks for.
    public static void dispatchResult(boolean runNow, final BasicCallback basicCallback, final int code, final String msg, final Object... extras) {
        if (basicCallback != null) {
            if (!runNow) {
                // The callback decides its own thread: the UI executor if it asks for the UI
                // thread, otherwise the background executor.
                Executor executor = basicCallback.isRunInUIThread() ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR;
                Task.call(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        MessageUtils.deliverResult(basicCallback, code, msg, extras);
                        return null;
                    }
                }, executor);
            } else {
                // With runNow set, the callback runs synchronously on the current thread before
                // this method returns.
                deliverResult(basicCallback, code, msg, extras);
            }
        } else {
            // A null callback is not an error; the result is only logged and dropped.
            Logger.debug(strings[1], strings[11]);
        }
    }

    /**
     * Any exception thrown by gotResult is logged and swallowed here, so a faulty callback cannot
     * abort the dispatching task or the caller.
     */
    private static void deliverResult(BasicCallback basicCallback, int code, String msg, Object... extras) {
        try {
            basicCallback.gotResult(code, msg, extras);
        } catch (Exception e) {
            Logger.error(strings[1], strings[10] + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Bounds an ID set at 500 entries. A set of 500 or fewer is left untouched; a larger one keeps
     * only the entries after the first 300 in its iteration order. The related store is then
     * invalidated according to keyPrefix.
     */
    public static void trimToLimit(Set<Long> lruCache, String keyPrefix) {
        if (500 < lruCache.size()) {
            Logger.debug(strings[1], strings[7] + lruCache.size());
            List<Long> ids = new ArrayList<Long>(lruCache);
            // For example, a set of 520 becomes a list of 520, and the sublist from 300 to 520
            // keeps 220 IDs. Which IDs survive depends on the set's iteration order.
            lruCache.retainAll(ids.subList(300, ids.size()));
            // The prefix chooses which store is invalidated. A prefix matching neither table entry
            // trims the set but invalidates nothing.
            if (keyPrefix.startsWith(strings[9])) {
                UserStore.invalidate(keyPrefix);
            } else if (keyPrefix.startsWith(strings[8])) {
                GroupMemberStore.invalidate(keyPrefix);
            }
            Logger.debug(strings[1], strings[6] + lruCache.size());
        }
    }

    /**
     * Finishes a pending send identified by resId. It drops the completion callbacks and the
     * sending-message record, then reports code and msg to every callback that was registered.
     */
    public static void clearAndNotify(String appKey, String serverHost, ConversationType conversationType, int resId, int code, String msg) {
        // The callbacks are read before removeCompletionCallbacks runs. Reversing these two steps
        // would lose the callbacks that still need to be notified.
        Collection<BasicCallback> callbacks = CallbackStore.getCompletionCallbacks(appKey, serverHost, resId);
        CallbackStore.removeCompletionCallbacks(appKey, serverHost, resId);
        SendingMessages.remove(appKey, serverHost, conversationType, resId);
        if (callbacks != null) {
            for (BasicCallback callback : callbacks) {
                // Each callback is posted separately through callResult, so notifications arrive
                // asynchronously and in no guaranteed relative order.
                callResult(callback, code, msg);
            }
        }
    }

    /**
     * Reports progress to every progress callback registered for resId. Registrations stay in
     * place, so repeated calls keep notifying the same callbacks.
     */
    public static void notifyProgress(final String appKey, final String serverHost, int resId, final double progress) {
        Collection<ProgressUpdateCallback> callbacks = CallbackStore.getProgressCallbacks(appKey, serverHost, resId);
        if (callbacks != null) {
            for (final ProgressUpdateCallback progressUpdateCallback : callbacks) {
                Executor executor = progressUpdateCallback.isRunInUIThread() ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR;
                Task.call(new Callable<Object>() {
                    // The callable's own three-entry table: slot 0 is the result message, and
                    // slots 1 and 2 feed the error log call.
                    private static final String[] strings;

                    // Decodes this callable's own XOR-masked string table.
                    static {
                        String[] decoded = new String[3];
                        String encoded = "";
                        // The same step scheme as the outer table: the default branch fills slot
                        // 0, step 0 fills slot 1, and step 1 fills slot 2 and publishes the array.
                        int step = -1;
                        int index = 0;
                        outer:
                        while (true) {
                            char[] chars = encoded.toCharArray();
                            int length = chars.length;
                            int pos;
                            int skipDecode;
                            if (length == 1) {
                                pos = 0;
                                skipDecode = 0;
                            } else {
                                pos = 0;
                                skipDecode = 1;
                            }
                            while (true) {
                                if (skipDecode == 0) {
                                    int keyPos = pos;
                                    char[] buffer = chars;
                                    while (true) {
                                        char c = buffer[pos];
                                        int key;
                                        // Same position-mod-5 key cycle as the outer table, but
                                        // with a different set of five values.
                                        switch (keyPos % 5) {
                                            case 0:
                                                key = 17;
                                                break;
                                            case 1:
                                                key = 55;
                                                break;
                                            case 2:
                                                key = 97;
                                                break;
                                            case 3:
                                                key = 123;
                                                break;
                                            default:
                                                key = 72;
                                                break;
                                        }
                                        buffer[pos] = (char) (key ^ c);
                                        pos = keyPos + 1;
                                        if (length != 0) {
                                            break;
                                        }
                                        buffer = chars;
                                        keyPos = pos;
                                        pos = length;
                                    }
                                    skipDecode = 1;
                                    continue;
                                }
                                if (length <= pos) {
                                    String intern = new String(chars).intern();
                                    switch (step) {
                                        case 0:
                                            decoded[index] = intern;
                                            index = 2;
                                            encoded = "";
                                            step = 1;
                                            continue outer;
                                        case 1:
                                            decoded[index] = intern;
                                            strings = decoded;
                                            break outer;
                                        default:
                                            decoded[index] = intern;
                                            encoded = "";
                                            index = 1;
                                            step = 0;
                                            continue outer;
                                    }
                                }
                                skipDecode = 0;
                            }
                        }
                    }

                    public Object call() throws Exception {
                        try {
                            // Reports code 0 with the progress value as the single extra.
                            // callResult posts again to the callback's chosen executor, so
                            // delivery takes a second hop.
                            MessageUtils.callResult(progressUpdateCallback, 0, strings[0], progress);
                            return null;
                        } catch (Throwable th) {
                            // Any throwable from scheduling is logged so that one failing callback
                            // does not surface through the Task.
                            Logger.error(strings[2], strings[1], th);
                            return null;
                        }
                    }

                }, executor);
            }
        }
    }

    /**
     * Returns false at the first null argument, and also when a Collection argument fails
     * checkCollectionArgs. Other non-null objects pass unchecked, and an empty argument list
     * passes.
     */
    public static boolean checkNotNullArgs(String caller, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                Logger.warn(strings[1], caller + strings[12]);
                return false;
            } else if ((args[i] instanceof Collection) && !checkCollectionArgs(caller, (Collection) args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks collections in order and stops at the first failure. A collection of 500 elements
     * passes; one of 501 is rejected.
     */
    private static boolean checkCollectionArgs(String caller, Collection<?>... collections) {
        for (int i = 0; i < collections.length; i++) {
            if (collections[i].isEmpty()) {
                Logger.warn(strings[1], caller + strings[18]);
                return false;
            } else if (collections[i].contains(null)) {
                // A collection containing null is rejected without a log line, unlike the empty
                // and oversized cases.
                return false;
            } else {
                if (500 < collections[i].size()) {
                    Logger.warn(strings[1], caller + strings[17]);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every value must have visible text; a string of only spaces fails like an empty or null one.
     * Calling this with no values at all also fails.
     */
    public static boolean checkNotEmptyArgs(String caller, String... values) {
        if (values.length > 0) {
            for (int i = 0; i <= values.length - 1; i++) {
                // TextUtils.isEmpty is true for null, so trim() is reached only for non-null
                // strings.
                if (TextUtils.isEmpty(values[i]) || TextUtils.isEmpty(values[i].trim())) {
                    // The log names the zero-based position of the first bad value. For ("a", " ",
                    // "b") that position is 1.
                    Logger.warn(strings[1], caller + strings[16] + i + strings[15]);
                    return false;
                }
            }
            return true;
        }
        Logger.warn(strings[1], caller + strings[14]);
        return false;
    }

    /**
     * Checks the client first, then the user. A failed check reports its code through callResult
     * and returns false, so callers should stop when this returns false.
     */
    public static boolean checkClientAndUser(String caller, BasicCallback basicCallback) {
        if (!isClientReady(caller)) {
            callResult(basicCallback, 871308, strings[5]);
            return false;
        } else if (isUserIdValid(caller)) {
            return true;
        } else {
            callResult(basicCallback, 871300, strings[3]);
            return false;
        }
    }

    /**
     * Same as checkClientAndUser, with a connection check in between. Checks run in order, so an
     * uninitialised client reports 871308 even when it is also disconnected.
     */
    public static boolean checkPreconditions(String caller, BasicCallback basicCallback) {
        if (!isClientReady(caller)) {
            callResult(basicCallback, 871308, strings[5]);
            return false;
        } else if (!UserSession.isConnected()) {
            callResult(basicCallback, 871310, strings[4]);
            return false;
        } else if (isUserIdValid(caller)) {
            return true;
        } else {
            callResult(basicCallback, 871300, strings[3]);
            return false;
        }
    }

    /**
     * The client counts as ready once SdkEnvironment.context is non-null; nothing else is checked.
     */
    public static boolean isClientReady(String caller) {
        if (SdkEnvironment.context != null) {
            return true;
        }
        Logger.warn(strings[1], caller + strings[0]);
        return false;
    }

    /**
     * A uid of 0 is treated as no logged-in user.
     */
    public static boolean isUserIdValid(String caller) {
        if (0 != UserSession.getUid()) {
            return true;
        }
        Logger.warn(strings[1], caller + strings[13]);
        return false;
    }

    /**
     * Builds the client from whatever SdkEnvironment.context holds on the first call and returns
     * that same instance afterwards. Synchronization keeps concurrent first calls from creating
     * two clients.
     */
    public static synchronized NativeHttpClient getNativeHttp() {
        if (nativeHttp == null) {
            nativeHttp = new NativeHttpClient(SdkEnvironment.context);
        }
        return nativeHttp;
    }

    /**
     * A null list yields an empty list. Otherwise names follow the order and count of what
     * UserCache.getUsers returns.
     */
    private static List<String> getUserNames(List<Long> list) {
        List<String> names = new ArrayList<String>();
        if (list != null) {
            for (UserInfo userInfo : UserCache.getInstance().getUsers(list)) {
                // Assumes every cached UserInfo is an InternalUserInfo; any other implementation
                // would fail this cast.
                names.add(((InternalUserInfo) userInfo).getDisplayName(true));
            }
        }
        return names;
    }

    /**
     * For a cached group, a member's group display name wins over the user-level name. Users found
     * in neither place are skipped, so the result can be shorter than userList. Without a cached
     * group, or with a null list, the lookup falls back to getUserNames.
     */
    public static List<String> getMemberNames(long groupId, List<Long> userList) {
        GroupInfo group = GroupCache.getInstance().getGroup(groupId);
        if (userList == null || group == null) {
            return getUserNames(userList);
        }
        List<String> names = new ArrayList<String>();
        for (Long userId : userList) {
            long uid = userId;
            GroupMemberInfo memberInfo = group.getMemberInfo(uid);
            if (memberInfo != null) {
                names.add(memberInfo.getDisplayName());
            } else {
                InternalUserInfo userInfo = UserCache.getInstance().getUser(uid);
                if (userInfo != null) {
                    names.add(userInfo.getDisplayName(true));
                }
            }
        }
        return names;
    }

    /**
     * Sorts newest first by ctime, breaking ties by ascending user ID. For example, ctime 5 sorts
     * before ctime 3, and at equal ctime user 10 sorts before user 20.
     */
    public static final class BlacklistComparator implements Comparator<JsonModels.BlacklistEntity> {
        public int compare(JsonModels.BlacklistEntity blacklistEntity, JsonModels.BlacklistEntity blacklistEntity2) {
            // A larger ctime on the first entry falls through to the final return of -1, which
            // places it earlier.
            if (blacklistEntity.ctime <= blacklistEntity2.ctime) {
                if (blacklistEntity.ctime < blacklistEntity2.ctime) {
                    return 1;
                }
                if (blacklistEntity.userInfo.getUserID() > blacklistEntity2.userInfo.getUserID()) {
                    return 1;
                }
                if (blacklistEntity.userInfo.getUserID() < blacklistEntity2.userInfo.getUserID()) {
                    return -1;
                }
                return 0;
            }
            return -1;
        }
    }

    /**
     * Plain ascending numeric order; it unboxes both values, so null elements are not supported.
     */
    public static final class LongComparator implements Comparator<Long> {
        public int compare(Long l, Long l2) {
            if (l.longValue() > l2.longValue()) {
                return 1;
            }
            if (l.longValue() < l2.longValue()) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Orders members by ascending join time, then by ascending uid. The uid tie-break casts to
     * GroupMember, so both arguments must be that type.
     */
    public static final class GroupMemberComparator implements Comparator<GroupMemberInfo> {
        public int compare(GroupMemberInfo groupMemberInfo, GroupMemberInfo groupMemberInfo2) {
            if (groupMemberInfo.getJoinGroupTime() > groupMemberInfo2.getJoinGroupTime()) {
                return 1;
            }
            if (groupMemberInfo.getJoinGroupTime() < groupMemberInfo2.getJoinGroupTime()) {
                return -1;
            }
            if (((GroupMember) groupMemberInfo).getUid() > ((GroupMember) groupMemberInfo2).getUid()) {
                return 1;
            }
            if (((GroupMember) groupMemberInfo).getUid() < ((GroupMember) groupMemberInfo2).getUid()) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Orders announcements by descending top time, then by descending creation time. With equal
     * top times, ctime 9 sorts before ctime 4; only a match on both fields returns 0.
     */
    public static final class AnnouncementComparator implements Comparator<GroupAnnouncement> {
        public int compare(GroupAnnouncement groupAnnouncement, GroupAnnouncement groupAnnouncement2) {
            // Any case where the first announcement has the larger top time, or an equal top time
            // and larger ctime, reaches the final -1 and sorts earlier.
            if (groupAnnouncement.getTopTime() <= groupAnnouncement2.getTopTime()) {
                if (groupAnnouncement.getTopTime() < groupAnnouncement2.getTopTime()) {
                    return 1;
                }
                if (groupAnnouncement.getCtime() <= groupAnnouncement2.getCtime()) {
                    if (groupAnnouncement.getCtime() < groupAnnouncement2.getCtime()) {
                        return 1;
                    }
                    return 0;
                }
            }
            return -1;
        }
    }

    /**
     * Oldest first by creation time. Equal times compare as 0, so those messages keep their input
     * order under a stable sort.
     */
    public static final class MessageTimeComparator implements Comparator<Message> {
        public int compare(Message message, Message message2) {
            if (message.getCreateTime() > message2.getCreateTime()) {
                return 1;
            }
            if (message.getCreateTime() < message2.getCreateTime()) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Ascending by user ID, with equal IDs comparing as 0.
     */
    public static final class UserIdComparator implements Comparator<UserInfo> {
        public int compare(UserInfo userInfo, UserInfo userInfo2) {
            if (userInfo.getUserID() > userInfo2.getUserID()) {
                return 1;
            }
            if (userInfo.getUserID() < userInfo2.getUserID()) {
                return -1;
            }
            return 0;
        }
    }
}
