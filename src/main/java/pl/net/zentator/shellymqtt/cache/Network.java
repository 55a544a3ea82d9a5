/*
 * Persisted Realm record of one network's connection settings: its name and ID, the MQTT server
 * and credentials, the HTTP credentials, a cloud token key and server, and a description server.
 * Values are written with set* methods and read with read* methods. Each of these only forwards to
 * a realmGet$ or realmSet$ method that touches the field. Equality is by object identity, so two
 * Network objects that hold the same values are not equal.
 */
package pl.net.zentator.shellymqtt.cache;

import io.realm.RealmObject;

public class Network extends RealmObject {

    /**
     * All ten settings are plain strings with no default, so any setting that was never set reads
     * back as null.
     */
    private String networkName;
    private String networkID;
    private String mqttServer;
    private String mqttUserName;
    private String mqttPassword;
    private String httpUserName;
    private String httpPassword;
    private String cloudTokenKey;
    private String cloudServer;
    private String descriptionServer;

    /**
     * Each set* method delegates to the matching realmSet$ method and does no validation or
     * trimming, so empty strings and null are stored as given.
     */
    public void setHttpUserName(String value) {
        realmSet$httpUserName(value);
    }

    public void setCloudServer(String value) {
        realmSet$cloudServer(value);
    }

    public void setDescriptionServer(String value) {
        realmSet$descriptionServer(value);
    }

    public void setHttpPassword(String value) {
        realmSet$httpPassword(value);
    }

    public void setMqttPassword(String value) {
        realmSet$mqttPassword(value);
    }

    public void setMqttServer(String value) {
        realmSet$mqttServer(value);
    }

    public void setMqttUserName(String value) {
        realmSet$mqttUserName(value);
    }

    public void setNetworkID(String value) {
        realmSet$networkID(value);
    }

    public void setNetworkName(String value) {
        realmSet$networkName(value);
    }

    public void setCloudTokenKey(String value){
        realmSet$cloudTokenKey(value);
    }

    /**
     * The getters are named read* rather than get*, and each returns the matching realmGet$ value.
     */
    public String readCloudServer() {
        return realmGet$cloudServer();
    }

    public String readCloudTokenKey() {
        return realmGet$cloudTokenKey();
    }

    public String readDescriptionServer() {
        return realmGet$descriptionServer();
    }

    public String readHttpPassword() {
        return realmGet$httpPassword();
    }

    public String readHttpUserName() {
        return realmGet$httpUserName();
    }

    public String readMqttPassword() {
        return realmGet$mqttPassword();
    }

    public String readMqttServer() {
        return realmGet$mqttServer();
    }

    public String readMqttUserName() {
        return realmGet$mqttUserName();
    }

    public String readNetworkID() {
        return realmGet$networkID();
    }

    public String readNetworkName() {
        return realmGet$networkName();
    }

    /**
     * Only the very same instance compares equal, so collection lookups match references, not
     * stored values.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    /**
     * The realmGet$ accessors return the raw fields and are the only reads of them in this class;
     * read* and toString both go through them.
     */
    public String realmGet$cloudTokenKey() {
        return cloudTokenKey;
    }

    public String realmGet$httpPassword() {
        return httpPassword;
    }

    public String realmGet$httpUserName() {
        return httpUserName;
    }

    public String realmGet$cloudServer() {
        return cloudServer;
    }

    public String realmGet$descriptionServer() {
        return descriptionServer;
    }

    public String realmGet$mqttPassword() {
        return mqttPassword;
    }

    public String realmGet$mqttServer() {
        return mqttServer;
    }

    public String realmGet$mqttUserName() {
        return mqttUserName;
    }

    public String realmGet$networkID() {
        return networkID;
    }

    public String realmGet$networkName() {
        return networkName;
    }

    @Override
    public String toString() {
        // Lists all ten settings in declaration order, each read through realmGet$. A value that
        // was never set prints as null between the quotes.
        return "Network{" +
                "networkName='" + realmGet$networkName() + '\'' +
                ", networkID='" + realmGet$networkID() + '\'' +
                ", mqttServer='" + realmGet$mqttServer() + '\'' +
                ", mqttUserName='" + realmGet$mqttUserName() + '\'' +
                ", mqttPassword='" + realmGet$mqttPassword() + '\'' +
                ", HttpUserName='" + realmGet$httpUserName() + '\'' +
                ", HttpPassword='" + realmGet$httpPassword() + '\'' +
                ", CloudTokenKey='" + realmGet$cloudTokenKey() + '\'' +
                ", cloudServer='" + realmGet$cloudServer() + '\'' +
                ", descriptionServer='" + realmGet$descriptionServer() + '\'' +
                '}';
    }

    /**
     * The realmSet$ methods assign the field directly, and the set* methods above are reached
     * through them.
     */
    public void realmSet$httpUserName(String value) {
        httpUserName = value;
    }

    public void realmSet$cloudServer(String value) {
        cloudServer = value;
    }

    public void realmSet$descriptionServer(String value) {
        descriptionServer = value;
    }

    public void realmSet$mqttPassword(String value) {
        mqttPassword = value;
    }

    public void realmSet$mqttServer(String value) {
        mqttServer = value;
    }

    public void realmSet$mqttUserName(String value) {
        mqttUserName = value;
    }

    public void realmSet$networkID(String value) {
        networkID = value;
    }

    public void realmSet$networkName(String value) {
        networkName = value;
    }

    public void realmSet$cloudTokenKey(String value) {
        cloudTokenKey = value;
    }

    public void realmSet$httpPassword(String value) {
        httpPassword = value;
    }
}
