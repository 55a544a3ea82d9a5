// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): the base of
// the stored model classes in the in-memory store.
package io.realm;

import java.util.Iterator;

public abstract class RealmObject {

    /** Removes this very object (by identity, not equals) from the store. */
    public final void deleteFromRealm() {
        synchronized (Realm.store) {
            Iterator<RealmObject> iterator = Realm.store.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == this) {
                    iterator.remove();
                    return;
                }
            }
        }
    }
}
