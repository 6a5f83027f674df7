/*
 * Stand-in for Realm's RealmResults (see Realm.java): a query's results as a list.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(Comparator.comparing(object -> (Comparable<Object>) RealmQuery.value(object, fieldName)));
        return sorted;
    }
}
