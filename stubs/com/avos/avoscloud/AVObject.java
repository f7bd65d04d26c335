// Stand-in for the LeanCloud Android SDK's AVObject: a row of a class (objectId, createdAt, updatedAt
// and fields), saved to and deleted from the in-process backend (LocalBackend). Subclasses named by
// @AVClassName and registered with registerSubclass come back from queries as that subclass.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AVObject implements Parcelable {
    private static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<>();

    String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    final Map<String, Object> data = new HashMap<>();
    /** Keys put since the last save, and increments not yet saved: what a save sends. */
    final Set<String> setKeys = new HashSet<>();
    final Map<String, Number> increments = new HashMap<>();

    public AVObject() {
        AVClassName name = getClass().getAnnotation(AVClassName.class);
        if (name != null) {
            className = name.value();
        } else if (this instanceof AVUser) {
            className = "_User";
        } else {
            className = "AVObject";
        }
    }

    public AVObject(String className) {
        this.className = className;
    }

    public static <T extends AVObject> void registerSubclass(Class<T> clazz) {
        subclasses.put(clazz.getAnnotation(AVClassName.class).value(), clazz);
    }

    static String classNameOf(Class<?> clazz) {
        if (AVUser.class.isAssignableFrom(clazz)) {
            return "_User";
        }
        AVClassName name = clazz.getAnnotation(AVClassName.class);
        return name != null ? name.value() : clazz.getSimpleName();
    }

    /** A new, empty object of the class, as its registered subclass if it has one. */
    static AVObject newInstance(String className) {
        Class<? extends AVObject> clazz = "_User".equals(className) ? AVUser.class : subclasses.get(className);
        AVObject object;
        if (clazz == null) {
            object = new AVObject(className);
        } else {
            try {
                object = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + clazz.getName(), e);
            }
        }
        object.className = className;
        return object;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = newInstance(className);
        object.objectId = objectId;
        return object;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Object get(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        } else if ("createdAt".equals(key)) {
            return createdAt;
        } else if ("updatedAt".equals(key)) {
            return updatedAt;
        }
        return data.get(key);
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object value = get(key);
        return value instanceof AVObject ? (T) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        Object value = get(key);
        return value instanceof AVUser ? (T) value : null;
    }

    public AVFile getAVFile(String key) {
        Object value = get(key);
        return value instanceof AVFile ? (AVFile) value : null;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        setKeys.add(key);
        increments.remove(key);
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        data.put(key, LocalBackend.add(data.get(key), amount));
        if (!setKeys.contains(key)) {
            increments.put(key, LocalBackend.add(increments.get(key), amount));
        }
    }

    /** Saves at once; the SDK's blocking save. */
    public void save() throws AVException {
        LocalBackend.save(this);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            // Unlike the SDK, where saveInBackground saves on a background thread, the save runs
            // here on the calling thread before this method returns. Only the callback is handed
            // to LocalBackend.post.
            save();
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        if (callback != null) {
            LocalBackend.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result);
                }
            });
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        // The row is removed here on the calling thread before this method returns, unlike the
        // SDK, which deletes in the background. The callback always gets a null error, whatever
        // LocalBackend.delete answers.
        LocalBackend.delete(className, objectId);
        if (callback != null) {
            LocalBackend.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null);
                }
            });
        }
    }

    /** Two objects are the same row when class and objectId match. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AVObject) || objectId == null) {
            return false;
        }
        AVObject that = (AVObject) other;
        return objectId.equals(that.objectId) && className.equals(that.className);
    }

    @Override
    public int hashCode() {
        return objectId == null ? System.identityHashCode(this) : objectId.hashCode();
    }

    // Parcelable: the Java class goes first, so a PetBO or AVUser comes back as itself. Subclasses
    // inherit CREATOR and need nothing but a public no-argument constructor.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getClass().getName());
        out.writeString(className);
        out.writeString(objectId);
        out.writeLong(createdAt == null ? -1 : createdAt.getTime());
        out.writeLong(updatedAt == null ? -1 : updatedAt.getTime());
        out.writeMap(data);
    }

    public static final Parcelable.Creator<AVObject> CREATOR = new Parcelable.Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel in) {
            ClassLoader loader = AVObject.class.getClassLoader();
            AVObject object;
            try {
                object = (AVObject) Class.forName(in.readString(), true, loader)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            object.className = in.readString();
            object.objectId = in.readString();
            long created = in.readLong();
            long updated = in.readLong();
            object.createdAt = created < 0 ? null : new Date(created);
            object.updatedAt = updated < 0 ? null : new Date(updated);
            object.data.clear();
            in.readMap(object.data, loader);
            object.setKeys.clear();
            object.increments.clear();
            return object;
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
