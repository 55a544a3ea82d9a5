/*
 * Holds the state of one device as the list reports it: identity strings, firmware data, how the
 * device is reached (MQTT, LAN or cloud), whether a dual-relay unit runs as a roller, four input
 * labels with enable flags, and a map of raw topic values. Strings start as "" and flags start as
 * false or true rather than null, so readers can compare or unbox them without checks; only name
 * has no default. Incoming data is written through addParameter and removeParameter, and view
 * holders read the map when rows are bound.
 */
package pl.net.zentator.shellymqtt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device in the list. Parameters are keyed by the topic suffix after "shellies/<name>/", such
 * as "relay/0" or "white/0/status", and keep the order they first arrived in.
 */
public class Device {

    private String name;
    private String ip = "";
    private String mac = "";
    private String description = "";
    private String fwVersion = "";
    private Boolean newFw = false;
    private Boolean mqttDevice = false;
    private Boolean lanDevice = false;
    private Boolean cloudDevice = false;
    /**
     * Read by DeviceAdapter to choose the roller row over the dual-relay row for names with the
     * shellyswitch25 prefix.
     */
    private Boolean rollerDevice = false;
    private String input1 = "";
    private String input2 = "";
    private String input3 = "";
    private String input4 = "";
    /**
     * All four inputs start enabled.
     */
    private Boolean input1Enabled = true;
    private Boolean input2Enabled = true;
    private Boolean input3Enabled = true;
    private Boolean input4Enabled = true;
    /**
     * A LinkedHashMap, so iteration follows first insertion; calling put again on an existing key
     * replaces the value but keeps the key's original place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public Device(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public Boolean getNewFw() {
        return newFw;
    }

    public void setNewFw(Boolean newFw) {
        this.newFw = newFw;
    }

    public Boolean getMqttDevice() {
        return mqttDevice;
    }

    public void setMqttDevice(Boolean mqttDevice) {
        this.mqttDevice = mqttDevice;
    }

    public Boolean getLanDevice() {
        return lanDevice;
    }

    public void setLanDevice(Boolean lanDevice) {
        this.lanDevice = lanDevice;
    }

    public Boolean getCloudDevice() {
        return cloudDevice;
    }

    public Boolean getRollerDevice() {
        return rollerDevice;
    }

    public void setRollerDevice(Boolean rollerDevice) {
        this.rollerDevice = rollerDevice;
    }

    public String getInput1() {
        return input1;
    }

    public void setInput1(String input1) {
        this.input1 = input1;
    }

    public String getInput2() {
        return input2;
    }

    public void setInput2(String input2) {
        this.input2 = input2;
    }

    public String getInput3() {
        return input3;
    }

    public void setInput3(String input3) {
        this.input3 = input3;
    }

    public String getInput4() {
        return input4;
    }

    public void setInput4(String input4) {
        this.input4 = input4;
    }

    public Boolean getInput1Enabled() {
        return input1Enabled;
    }

    public void setInput1Enabled(Boolean input1Enabled) {
        this.input1Enabled = input1Enabled;
    }

    public Boolean getInput2Enabled() {
        return input2Enabled;
    }

    public void setInput2Enabled(Boolean input2Enabled) {
        this.input2Enabled = input2Enabled;
    }

    public Boolean getInput3Enabled() {
        return input3Enabled;
    }

    public void setInput3Enabled(Boolean input3Enabled) {
        this.input3Enabled = input3Enabled;
    }

    public Boolean getInput4Enabled() {
        return input4Enabled;
    }

    public void setInput4Enabled(Boolean input4Enabled) {
        this.input4Enabled = input4Enabled;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers show up in later binds.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Stores the value under key, replacing any earlier value.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Removes every parameter of one topic branch: removeParameter("color") drops "color/0" and
     * "color/0/status", so only the other mode's keys are left for the holder's bind.
     */
    public void removeParameter(String prefix) {
        // Removal goes through the iterator because removing from the map inside a for-each over
        // its keys would throw ConcurrentModificationException.
        Iterator<String> keys = parameters.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // The "/" check stops a prefix from matching a longer sibling:
            // removeParameter("relay/1") drops "relay/1" and "relay/1/power" but keeps "relay/10".
            if (key.equals(prefix) || key.startsWith(prefix + "/")) {
                keys.remove();
            }
        }
    }
}
