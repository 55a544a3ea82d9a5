/*
 * Holds the name, address, port and MAC of one resolved mDNS service; only the name is read back.
 */
package pl.net.zentator.shellymqtt;

/**
 * One resolved mDNS service.
 */
public class Mdns {

    private String deviceName;
    private String ip;
    private int port;
    private String mac;

    public Mdns(String name, String ip, int port, String mac) {
        this.deviceName = name;
        this.ip = ip;
        this.port = port;
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
