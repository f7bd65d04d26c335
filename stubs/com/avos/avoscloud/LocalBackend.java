// Stand-in for the LeanCloud server: the rows of every class, kept in memory and shared by the whole
// process, with the server-side rules the app relies on (a new user's userId, follow rows, the
// counters kept on users, feeds and pets). Not part of the SDK; reset() is for tests.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocalBackend {
    /** The userId of the official account. */
    static final int OFFICIAL_USER_ID = 10000;

    /** One stored row. A pointer is kept as an AVObject holding only its class name and objectId. */
    static final class Row {
        final String className;
        final String objectId;
        final Date createdAt;
        Date updatedAt;
        final Map<String, Object> data = new HashMap<>();

        Row(String className, String objectId, Date createdAt) {
            this.className = className;
            this.objectId = objectId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    private static final Map<String, Map<String, Row>> tables = new HashMap<>();
    private static long lastTime;
    private static long lastId;

    private LocalBackend() {
    }

    /** Drops every row and signs the current user out (for tests). */
    public static synchronized void reset() {
        tables.clear();
        AVUser.logOut();
    }

    /** Runs a callback later on the main thread, as the SDK does with a server's answer. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static synchronized List<Row> rows(String className) {
        Map<String, Row> table = tables.get(className);
        return table == null ? new ArrayList<Row>() : new ArrayList<>(table.values());
    }

    static synchronized Row row(String className, String objectId) {
        Map<String, Row> table = tables.get(className);
        return table == null || objectId == null ? null : table.get(objectId);
    }

    /** Stores a new object whole, or only the keys changed on a stored one (as the SDK sends them). */
    static synchronized void save(AVObject object) throws AVException {
        Row row;
        if (object.objectId == null) {
            row = insert(object.className, object.data);
            object.objectId = row.objectId;
            object.createdAt = row.createdAt;
        } else {
            row = row(object.className, object.objectId);
            if (row == null) {
                throw new AVException(AVException.OBJECT_NOT_FOUND,
                        "Could not find " + object.className + " " + object.objectId);
            }
            for (String key : object.setKeys) {
                row.data.put(key, copy(object.data.get(key)));
            }
            for (Map.Entry<String, Number> e : object.increments.entrySet()) {
                row.data.put(e.getKey(), add(row.data.get(e.getKey()), e.getValue()));
            }
            row.updatedAt = now();
        }
        object.updatedAt = row.updatedAt;
        object.setKeys.clear();
        object.increments.clear();
    }

    static synchronized Row insert(String className, Map<String, Object> data) {
        Row row = new Row(className, String.format("%024x", ++lastId), now());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            row.data.put(e.getKey(), copy(e.getValue()));
        }
        Map<String, Row> table = tables.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(className, table);
        }
        table.put(row.objectId, row);
        if ("_User".equals(className) && row.data.get("userId") == null) {
            // A sign-up gets the next numeric userId and follows the official account.
            int max = OFFICIAL_USER_ID;
            Row official = null;
            for (Row user : rows("_User")) {
                Object id = user.data.get("userId");
                if (id instanceof Number) {
                    max = Math.max(max, ((Number) id).intValue());
                    if (((Number) id).intValue() == OFFICIAL_USER_ID) {
                        official = user;
                    }
                }
            }
            row.data.put("userId", max + 1);
            if (official != null) {
                follow(row.objectId, official.objectId);
            }
        } else if ("Feed".equals(className)) {
            countFeed(row, 1);
        }
        return row;
    }

    static synchronized boolean delete(String className, String objectId) {
        Map<String, Row> table = tables.get(className);
        Row row = table == null ? null : table.remove(objectId);
        if (row != null && "Feed".equals(className)) {
            // A deleted feed takes its praises and comments along.
            countFeed(row, -1);
            deleteReferring("Praise", "feed", objectId, null);
            deleteReferring("Comment", "feedId", objectId, null);
        } else if (row != null && "Pet".equals(className)) {
            deleteReferring("Like", "pet", objectId, "likeCount");
        }
        return row != null;
    }

    /** Deletes the rows whose key holds objectId, less one on each row's user's counter if given. */
    private static void deleteReferring(String className, String key, String objectId, String userCounter) {
        for (Row row : rows(className)) {
            Object value = row.data.get(key);
            if (objectId.equals(value) || pointsTo(value, objectId)) {
                tables.get(className).remove(row.objectId);
                if (userCounter != null && row.data.get("user") instanceof AVObject) {
                    increment("_User", ((AVObject) row.data.get("user")).objectId, userCounter, -1);
                }
            }
        }
    }

    /** Adds amount to a stored number; a missing row is left alone. */
    static synchronized void increment(String className, String objectId, String key, int amount) {
        Row row = row(className, objectId);
        if (row != null) {
            row.data.put(key, add(row.data.get(key), amount));
            row.updatedAt = now();
        }
    }

    /** userId starts following targetId: a _Followee and a _Follower row and both users' counters. */
    static synchronized void follow(String userId, String targetId) {
        if (findFellow("_Followee", userId, "followee", targetId) != null) {
            return;
        }
        Map<String, Object> followee = new HashMap<>();
        followee.put("user", AVObject.createWithoutData("_User", userId));
        followee.put("followee", AVObject.createWithoutData("_User", targetId));
        insert("_Followee", followee);
        Map<String, Object> follower = new HashMap<>();
        follower.put("user", AVObject.createWithoutData("_User", targetId));
        follower.put("follower", AVObject.createWithoutData("_User", userId));
        insert("_Follower", follower);
        increment("_User", userId, "followCount", 1);
        increment("_User", targetId, "fansCount", 1);
    }

    static synchronized void unfollow(String userId, String targetId) {
        Row followee = findFellow("_Followee", userId, "followee", targetId);
        if (followee == null) {
            return;
        }
        delete("_Followee", followee.objectId);
        Row follower = findFellow("_Follower", targetId, "follower", userId);
        if (follower != null) {
            delete("_Follower", follower.objectId);
        }
        increment("_User", userId, "followCount", -1);
        increment("_User", targetId, "fansCount", -1);
    }

    private static Row findFellow(String className, String userId, String key, String otherId) {
        for (Row row : rows(className)) {
            if (pointsTo(row.data.get("user"), userId) && pointsTo(row.data.get(key), otherId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean pointsTo(Object value, String objectId) {
        return value instanceof AVObject && objectId != null && objectId.equals(((AVObject) value).objectId);
    }

    /** A feed of type 2 counts as its author's pet feed, any other as a master feed. */
    private static void countFeed(Row feed, int amount) {
        Object author = feed.data.get("author");
        if (author instanceof AVObject) {
            Object type = feed.data.get("type");
            boolean petFeed = type instanceof Number && ((Number) type).intValue() == 2;
            increment("_User", ((AVObject) author).objectId, petFeed ? "petFeedCount" : "masterFeedCount", amount);
        }
    }

    /** Builds the object for a row, filling the pointers named by includes ("pet", "pet.master"). */
    static synchronized AVObject toObject(Row row, Collection<String> includes) {
        AVObject object = AVObject.newInstance(row.className);
        object.objectId = row.objectId;
        object.createdAt = row.createdAt;
        object.updatedAt = row.updatedAt;
        object.data.clear();
        for (Map.Entry<String, Object> e : row.data.entrySet()) {
            object.data.put(e.getKey(), copy(e.getValue()));
        }
        Set<String> done = new HashSet<>();
        for (String path : includes) {
            String key = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            Object value = row.data.get(key);
            if (!done.add(key) || !(value instanceof AVObject)) {
                continue;
            }
            Row target = row(((AVObject) value).className, ((AVObject) value).objectId);
            if (target != null) {
                List<String> subPaths = new ArrayList<>();
                for (String other : includes) {
                    if (other.startsWith(key + ".")) {
                        subPaths.add(other.substring(key.length() + 1));
                    }
                }
                object.data.put(key, toObject(target, subPaths));
            }
        }
        object.setKeys.clear();
        object.increments.clear();
        return object;
    }

    /** A copy of a value in which every AVObject is reduced to a pointer. */
    static Object copy(Object value) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            return AVObject.createWithoutData(object.className, object.objectId);
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** current + amount, kept an Integer while it fits. */
    static Number add(Object current, Number amount) {
        Number base = current instanceof Number ? (Number) current : Integer.valueOf(0);
        if (base instanceof Double || base instanceof Float || amount instanceof Double || amount instanceof Float) {
            return base.doubleValue() + amount.doubleValue();
        }
        long sum = base.longValue() + amount.longValue();
        if (sum == (int) sum) {
            return Integer.valueOf((int) sum);
        }
        return Long.valueOf(sum);
    }

    /** Strictly increasing times, so that rows saved in the same millisecond still order by age. */
    private static Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }
}
