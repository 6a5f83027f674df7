/*
 * Stand-in for Realm's Sort (see Realm.java): the app sorts in ascending order only.
 */
package io.realm;

public enum Sort {
    ASCENDING
}
