package pl.net.zentator.shellymqtt.ui.fragments;

import org.eclipse.paho.client.mqttv3.MqttException;

/** Test access to the device list's process-wide state. */
public final class FragmentAccess {

    private FragmentAccess() {
    }

    /** Empties the device list and closes the MQTT client an earlier start left. */
    public static void reset() {
        DeviceListFragment.devices.clear();
        if (DeviceListFragment.mqttClient != null) {
            try {
                if (DeviceListFragment.mqttClient.isConnected()) {
                    DeviceListFragment.mqttClient.disconnectForcibly(100, 100);
                }
                DeviceListFragment.mqttClient.close(true);
            } catch (MqttException e) {
                // already closed
            }
            DeviceListFragment.mqttClient = null;
        }
    }
}
