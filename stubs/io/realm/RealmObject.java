/*
 * Stand-in for Realm's RealmObject (see Realm.java): the base class of the models that it stores.
 */
package io.realm;

public abstract class RealmObject {
}
