// Stand-in for io.realm.RealmQuery (Realm needs native code and a bytecode plugin, so it cannot
// run here): reads from the in-memory Realm stand-in.
package io.realm;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Returns the first stored object of the class, or null when none is stored.
     */
    public E findFirst() {
        return realm.findFirst(clazz);
    }
}
