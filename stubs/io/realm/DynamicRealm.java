// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): only the
// type that RealmMigration.migrate takes; the in-memory store never opens one.
package io.realm;

public class DynamicRealm {

    private DynamicRealm() {
    }
}
