// Stand-in for io.realm.Realm (Realm needs native code and a bytecode plugin, so it cannot run
// here): one shared in-memory store per process, keyed by model class.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {
    private static Realm defaultInstance;

    private final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized Realm getDefaultInstance() {
        // Needs no Realm.init here, where Realm throws without one.
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    /** Ends one use of the instance; the in-memory data stays for the process. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Nested calls pass here; Realm throws IllegalStateException.
     */
    public synchronized void beginTransaction() {
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        inTransaction = false;
    }

    /**
     * Stores the object. A stored object of the same class with an equal @PrimaryKey value is
     * replaced in place; without a @PrimaryKey field the object is simply added.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E obj) {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        List<RealmObject> objects = store.get(obj.getClass());
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(obj.getClass(), objects);
        }
        Field key = primaryKeyField(obj.getClass());
        // Realm throws IllegalArgumentException here for classes without a primary key.
        if (key != null) {
            Object newKey = fieldValue(key, obj);
            for (int i = 0; i < objects.size(); i++) {
                if (Objects.equals(fieldValue(key, objects.get(i)), newKey)) {
                    objects.set(i, obj);
                    return obj;
                }
            }
        }
        objects.add(obj);
        return obj;
    }

    synchronized <E extends RealmObject> E findFirst(Class<E> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        return clazz.cast(objects.get(0));
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object fieldValue(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
