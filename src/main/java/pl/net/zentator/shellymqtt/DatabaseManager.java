/*
 * Deletes one cached network or one cached device from the Realm database. Each call initializes
 * Realm with the given context and builds a configuration with the shared schema version and a
 * RealmMigration. It then opens an instance, removes the first matching object inside a write
 * transaction, commits and closes. Nothing is kept between calls, so the two methods can be called
 * in any order.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import pl.net.zentator.shellymqtt.cache.CachedDevices;
import pl.net.zentator.shellymqtt.cache.Network;

public class DatabaseManager {

    public void deleteNetwork(String network_name, Context context) {
        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DatabaseConfig.getVersion());
        builder.migration(new RealmMigration());
        RealmConfiguration conf = builder.build();

        Realm networkDb = Realm.getInstance(conf);
        // The transaction opens before the query because deleteFromRealm must run inside a write
        // transaction.
        networkDb.beginTransaction();
        RealmQuery<Network> networkQuery = networkDb.where(Network.class);
        networkQuery.equalTo("networkName", network_name);
        Network network = networkQuery.findFirst();
        // Precondition: a network with this exact name must exist, since findFirst yields null
        // when nothing matches.
        network.deleteFromRealm();
        networkDb.commitTransaction();
        networkDb.close();
    }

    public void deleteDevice(String name, String network, Context context) {
        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DatabaseConfig.getVersion());
        builder.migration(new RealmMigration());
        RealmConfiguration conf = builder.build();

        Realm dev_realm = Realm.getInstance(conf);
        dev_realm.beginTransaction();
        RealmQuery<CachedDevices> devices_table_deletion = dev_realm.where(CachedDevices.class);
        // Name and networkID must both match, so devices with the same name on different networks
        // stay separate.
        devices_table_deletion.equalTo("name", name);
        devices_table_deletion.and();
        devices_table_deletion.equalTo("networkID", network);
        CachedDevices cachedDevice = devices_table_deletion.findFirst();
        cachedDevice.deleteFromRealm();
        dev_realm.commitTransaction();
        dev_realm.close();
    }

}
