package pl.net.zentator.shellymqtt;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import pl.net.zentator.shellymqtt.cache.CachedDevices;

/** Steps of the discovery tests: cache rows. */
public final class TestSupportT1 {

    /** A broker address on loopback where nothing listens (port 1 is never ours), for tests without MQTT. */
    public static final String NO_BROKER = "127.0.0.1:1";

    private TestSupportT1() {
    }

    public static Realm realm() {
        return Realm.getInstance(new RealmConfiguration.Builder().build());
    }

    public static void cacheDevice(String networkId, String name, String ip) {
        Realm realm = realm();
        realm.beginTransaction();
        CachedDevices d = realm.createObject(CachedDevices.class);
        d.setNetworkID(networkId);
        d.setName(name);
        d.setIp(ip);
        d.setMac("");
        realm.commitTransaction();
    }
}
