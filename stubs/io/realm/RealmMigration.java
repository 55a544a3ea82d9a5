// Stand-in for the Realm library for desktop JVM runs (the real one needs native code): the
// migration callback type. The in-memory store starts empty in every process, so it is never called.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
