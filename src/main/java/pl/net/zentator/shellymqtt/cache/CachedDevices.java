/*
 * Persisted Realm record of a device, tied to its network by networkID and carrying its name, IP
 * and MAC. Unlike CachedDevice it has no network name and no constructor, so its values are filled
 * in through setters after the object is created. Each public getter or setter only forwards to a
 * realmGet$ or realmSet$ method, and those are the only code that reads or writes the fields
 * directly.
 */
package pl.net.zentator.shellymqtt.cache;

import io.realm.RealmObject;

public class CachedDevices extends RealmObject {

    private String networkID;
    private String name;
    private String ip;
    private String mac;

    public String getIp() {
        return realmGet$ip();
    }

    public String getMac() {
        return realmGet$mac();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getNetworkID() {
        return realmGet$networkID();
    }

    /**
     * The realmGet$ methods return the raw field; the getters and toString read through them
     * rather than through the fields.
     */
    public String realmGet$ip() {
        return ip;
    }

    public String realmGet$mac() {
        return mac;
    }

    public String realmGet$name() {
        return name;
    }

    public String realmGet$networkID() {
        return networkID;
    }

    public void realmSet$ip(String value) {
        ip = value;
    }

    public void realmSet$mac(String value) {
        mac = value;
    }

    public void realmSet$name(String value) {
        name = value;
    }

    public void realmSet$networkID(String value) {
        networkID = value;
    }

    public void setIp(String ip) {
        this.realmSet$ip(ip);
    }

    public void setMac(String mac) {
        this.realmSet$mac(mac);
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public void setNetworkID(String networkID) {
        this.realmSet$networkID(networkID);
    }

    @Override
    public String toString() {
        return "CachedDevices{" +
                "networkID='" + realmGet$networkID() + '\'' +
                ", name='" + realmGet$name() + '\'' +
                ", ip='" + realmGet$ip() + '\'' +
                ", mac='" + realmGet$mac() + '\'' +
                '}';
    }
}
