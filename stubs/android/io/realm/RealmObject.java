// Stand-in for io.realm.RealmObject (Realm needs native code and a bytecode plugin, so it cannot
// run here): the base class of the project's stored models.
package io.realm;

public abstract class RealmObject {
}
