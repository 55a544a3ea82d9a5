// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): the result
// of a query on the in-memory store, a snapshot list taken when the query ran, readable while its
// Realm is open.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) {
        checkOpen();
        return items.get(index);
    }

    @Override
    public int size() {
        checkOpen();
        return items.size();
    }

    private void checkOpen() {
        if (realm.closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
