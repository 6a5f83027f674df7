/*
 * Stand-in for Realm's RealmQuery (see Realm.java): filters the in-memory store by a field's value.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<E> matches = new ArrayList<>();

    /**
     * Matching objects are copied when the query is created, so objects stored afterwards are
     * missed, unlike Realm, which runs the query at findAll.
     */
    RealmQuery(Class<E> clazz, List<RealmObject> objects) {
        for (RealmObject object : objects) {
            if (clazz.isInstance(object)) {
                matches.add(clazz.cast(object));
            }
        }
    }

    static Object value(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        matches.removeIf(object -> !Objects.equals(value(object, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }
}
