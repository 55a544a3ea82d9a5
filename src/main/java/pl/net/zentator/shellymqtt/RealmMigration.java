/*
 * Supplies Realm's schema migration step as a no-op, and makes every instance equal so
 * configurations built separately for the same file still match.
 */
package pl.net.zentator.shellymqtt;

import io.realm.DynamicRealm;

/**
 * Migration handed to every Realm configuration. No older schema version holds data, so there is
 * nothing to rewrite.
 */
public class RealmMigration implements io.realm.RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }

    /**
     * Every caller builds a new instance, and Realm compares the configurations of one file, so
     * all instances must be equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RealmMigration;
    }

    /**
     * A constant hash keeps hashCode consistent with equals, which treats all instances as one.
     */
    @Override
    public int hashCode() {
        return 37;
    }
}
