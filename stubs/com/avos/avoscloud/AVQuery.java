// Stand-in for the LeanCloud Android SDK's AVQuery: the conditions, include, order and paging the app
// uses, answered from the in-process backend (LocalBackend). Cache policies are accepted and ignored
// (every query reads the store).
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    public enum CachePolicy {
        CACHE_ELSE_NETWORK, CACHE_THEN_NETWORK, NETWORK_ELSE_CACHE
    }

    private static final int DEFAULT_LIMIT = 100;

    /** One condition on a key: op is one of = != > contains exists select. */
    private static final class Condition {
        final String op;
        final String key;
        final Object value;
        final String keyInQuery;

        Condition(String op, String key, Object value, String keyInQuery) {
            this.op = op;
            this.key = key;
            this.value = value;
            this.keyInQuery = keyInQuery;
        }
    }

    final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<AVQuery<?>> orQueries = new ArrayList<>();
    private final List<String> includes = new ArrayList<>();
    /** Descending sort keys, the first deciding first. */
    private final List<String> orderKeys = new ArrayList<>();
    private int limit = DEFAULT_LIMIT;
    private int skip;
    /** Set on followee / follower queries: the key of each row whose user is the answer. */
    String resultKey;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<>(className);
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
        return new AVQuery<>(AVObject.classNameOf(clazz));
    }

    /** Rows that match any of the queries. */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> query = new AVQuery<>(queries.get(0).className);
        query.orQueries.addAll(queries);
        return query;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Condition("=", key, value, null));
        return this;
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        conditions.add(new Condition("!=", key, value, null));
        return this;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        conditions.add(new Condition(">", key, value, null));
        return this;
    }

    public AVQuery<T> whereContains(String key, String substring) {
        conditions.add(new Condition("contains", key, substring, null));
        return this;
    }

    public AVQuery<T> whereExists(String key) {
        conditions.add(new Condition("exists", key, null, null));
        return this;
    }

    /** key's value equals keyInQuery's value of some row the other query matches. */
    public AVQuery<T> whereMatchesKeyInQuery(String key, String keyInQuery, AVQuery<?> query) {
        conditions.add(new Condition("select", key, query, keyInQuery));
        return this;
    }

    /** Fills the pointer at key (a dotted path such as "pet.master" fills each step). */
    public AVQuery<T> include(String key) {
        if (key != null) {
            includes.add(key);
        }
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orderKeys.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addDescendingOrder(String key) {
        orderKeys.add(key);
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> limit(int limit) {
        return setLimit(limit);
    }

    public AVQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    public AVQuery<T> setMaxCacheAge(long maxCacheAge) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        synchronized (LocalBackend.class) {
            List<LocalBackend.Row> rows = matchingRows();
            List<T> result = new ArrayList<>();
            for (int i = skip; i < rows.size() && result.size() < limit; i++) {
                AVObject object = LocalBackend.toObject(rows.get(i), includes);
                result.add((T) (resultKey == null ? object : object.get(resultKey)));
            }
            return result;
        }
    }

    public int count() throws AVException {
        return matchingRows().size();
    }

    public void findInBackground(final FindCallback<T> callback) {
        List<T> list = null;
        AVException error = null;
        try {
            // The query runs here on the calling thread before findInBackground returns, unlike
            // the SDK, which queries in the background. Only the callback is handed to
            // LocalBackend.post.
            list = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = list;
        final AVException resultError = error;
        LocalBackend.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    public void countInBackground(final CountCallback callback) {
        int count = 0;
        AVException error = null;
        try {
            // The count runs on the calling thread, as find does in findInBackground, rather than
            // in the background as in the SDK.
            count = count();
        } catch (AVException e) {
            error = e;
        }
        final int result = count;
        final AVException resultError = error;
        LocalBackend.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    /** The rows of the class that match, newest first when ordered by createdAt. */
    private List<LocalBackend.Row> matchingRows() {
        synchronized (LocalBackend.class) {
            List<LocalBackend.Row> rows = new ArrayList<>();
            for (LocalBackend.Row row : LocalBackend.rows(className)) {
                if (matches(row)) {
                    rows.add(row);
                }
            }
            Collections.sort(rows, new Comparator<LocalBackend.Row>() {
                @Override
                public int compare(LocalBackend.Row a, LocalBackend.Row b) {
                    for (String key : orderKeys) {
                        int order = compareValues(valueOf(b, key), valueOf(a, key));
                        if (order != 0) {
                            return order;
                        }
                    }
                    return 0;
                }
            });
            return rows;
        }
    }

    private boolean matches(LocalBackend.Row row) {
        for (Condition condition : conditions) {
            if (!matches(condition, row)) {
                return false;
            }
        }
        if (orQueries.isEmpty()) {
            return true;
        }
        for (AVQuery<?> query : orQueries) {
            if (query.matches(row)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Condition condition, LocalBackend.Row row) {
        Object value = valueOf(row, condition.key);
        switch (condition.op) {
            case "=":
                return same(value, condition.value);
            case "!=":
                return !same(value, condition.value);
            case ">":
                return value != null && compareValues(value, condition.value) > 0;
            case "contains":
                return value instanceof String && ((String) value).contains((String) condition.value);
            case "exists":
                return value != null;
            default: // select
                AVQuery<?> inner = (AVQuery<?>) condition.value;
                for (LocalBackend.Row innerRow : inner.matchingRows()) {
                    if (value != null && same(value, valueOf(innerRow, condition.keyInQuery))) {
                        return true;
                    }
                }
                return false;
        }
    }

    /** The row's value at key; a dotted key (authData.qq.openid) walks into maps. */
    private static Object valueOf(LocalBackend.Row row, String key) {
        if ("objectId".equals(key)) {
            return row.objectId;
        } else if ("createdAt".equals(key)) {
            return row.createdAt;
        } else if ("updatedAt".equals(key)) {
            return row.updatedAt;
        }
        Object value = row.data;
        for (String part : key.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    /** Numbers compare by value, pointers by class and objectId. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Orders numbers, dates and strings; a missing value comes before any other. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        } else if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
