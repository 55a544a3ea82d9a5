// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): the sort
// order of a query on the in-memory store.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
