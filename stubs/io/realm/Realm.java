/*
 * Stand-in for Realm's Realm class: Realm's core is Android-native (librealm-jni.so) and cannot load
 * on a JVM, so this keeps one in-memory store, shared process-wide like the default Realm.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {

    private static final List<RealmObject> OBJECTS = new ArrayList<>();
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        return new RealmQuery<>(clazz, OBJECTS);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        OBJECTS.add(object);
        return object;
    }

    public void deleteAll() {
        OBJECTS.clear();
    }

    @Override
    public void close() {
        closed = true;
    }
}
