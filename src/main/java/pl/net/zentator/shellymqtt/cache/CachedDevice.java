/*
 * Holds one device's network ID and name, its own name, IP and MAC in memory. The constructor
 * fixes every value except the MAC, which setMac can replace later. toString renders all five
 * values.
 */
package pl.net.zentator.shellymqtt.cache;

//Cached devices RAM class.
public class CachedDevice{

    private String networkID;
    private String networkName;
    private String name;
    private String ip;
    private String mac;

    public CachedDevice(String networkID, String networkName, String name, String ip, String mac) {
        this.networkID = networkID;
        this.networkName = networkName;
        this.name = name;
        this.ip = ip;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getNetworkID() {
        return networkID;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * The only mutator, so the MAC is the one value that can change after construction; a null or
     * empty argument is stored unchanged.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "CachedDev{" +
                "networkID='" + networkID + '\'' +
                ", networkName='" + networkName + '\'' +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }

}
