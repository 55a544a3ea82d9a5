/*
 * Robolectric tests of the device list's rules. LAN devices are served by DeviceHost instances
 * answering /status, and the tests check the parameter keys the status poll produces for each
 * device kind. Other tests cover MQTT announces, roller topics and topics from unknown devices.
 * LAN devices are put into the static DeviceListFragment.devices before the activity starts, and
 * tearDown stops the activity, then the MQTT client, the broker and every host.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import devicehost.DeviceHost;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.TestSupport;
import pl.net.zentator.shellymqtt.device.DeviceDetailViewHolder;

/** The rules under the MQTT messages and the status poll: /status JSON into parameters, announce updates, the RGBW mode switch, IP order. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListRulesTest {

    /**
     * The expected "color/0/status" value is this exact string, so the light object is kept as the
     * host sent it.
     */
    private static final String RGBW_COLOR = "{\"ison\":true,\"mode\":\"color\",\"red\":255,\"green\":0,\"blue\":0,"
            + "\"white\":0,\"gain\":50,\"power\":3.5,\"overpower\":false}";
    private static final String BULB_WHITE = "{\"ison\":false,\"mode\":\"white\",\"brightness\":30,\"temp\":4000,"
            + "\"white\":0,\"gain\":100,\"red\":0,\"green\":0,\"blue\":0}";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every host started by lanDevice, so tearDown can stop them all.
     */
    private final List<DeviceHost> hosts = new ArrayList<>();
    private TestSupport.Broker broker;
    private MqttClient listener;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        if (app != null) {
            TestSupport.stop(app);
        }
        if (listener != null) {
            listener.disconnect();
            listener.close();
        }
        if (broker != null) {
            broker.close();
        }
        for (DeviceHost host : hosts) {
            host.stop();
        }
    }

    /** A LAN device (as the cache or the description server lists it) whose host answers /status with the JSON. */
    private DeviceHost lanDevice(String name, String status) throws Exception {
        // Port 0 gives a free port; the credentials match the HTTP login given to the network
        // below.
        DeviceHost host = new DeviceHost(0, "admin", "secret");
        hosts.add(host);
        host.answer("/status", status);
        Device d = new Device(name);
        d.setIp(host.address());
        // Added straight to the static list that resetApp clears before each test.
        DeviceListFragment.devices.add(d);
        return host;
    }

    private static Device device(String name) {
        for (Device d : DeviceListFragment.devices) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Arguments alternate key and expected value, e.g. ("a", "1", "b", "2") checks a to 1 and b to
     * 2; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static void assertParams(String name, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals(name + " " + keysAndValues[i], keysAndValues[i + 1], device(name).getParameters().get(keysAndValues[i]));
        }
    }

    @Test
    public void statusJsonBecomesParametersOfEachKind() throws Exception {
        lanDevice("shellyswitch25-R1", "{\"rollers\":[{\"state\":\"stop\",\"power\":0,\"is_valid\":true,\"safety_switch\":false,"
                + "\"overtemperature\":false,\"stop_reason\":\"normal\",\"last_direction\":\"open\",\"current_pos\":40,"
                + "\"calibrating\":false,\"positioning\":true}],\"temperature\":55.1,\"overtemperature\":false,"
                + "\"meters\":[{\"power\":0,\"total\":5}]}");
        DeviceHost rgbw = lanDevice("shellyrgbw2-L1", "{\"lights\":[" + RGBW_COLOR + "],\"meters\":[{\"power\":3.5}]}");
        lanDevice("shellybulb-B1", "{\"lights\":[" + BULB_WHITE + "]}");
        lanDevice("shellyem-E1", "{\"emeters\":[{\"power\":100.5,\"reactive\":-2.5,\"voltage\":230.1,\"total\":1000,"
                + "\"total_returned\":7}],\"relays\":[{\"ison\":false,\"overpower\":false}]}");
        lanDevice("shelly1pm-P1", "{\"relays\":[{\"ison\":true,\"overpower\":true},{\"ison\":true}],"
                + "\"inputs\":[{\"input\":1,\"event\":\"S\",\"event_cnt\":3},{\"input\":0}],\"tmp\":{\"tC\":40.5},"
                + "\"bat\":{\"value\":87},\"adcs\":[{\"voltage\":11.9}]}");
        // NO_BROKER leaves only the HTTP status poll to fill in parameters.
        TestSupport.addNetwork(context, "home", TestSupport.NO_BROKER, "", "admin", "secret");
        app = TestSupport.start(context);
        // Waits until every listed device has at least one parameter, i.e. every host has been
        // polled once.
        TestSupport.waitFor("all polled", () -> {
            for (Device d : DeviceListFragment.devices) {
                if (d.getParameters().isEmpty()) {
                    return false;
                }
            }
            return true;
        });

        // Mappings expected for a roller: state gives "roller/0", current_pos gives
        // "roller/0/pos", the meter's total gives "relay/0/energy", and a false overtemperature
        // gives "0".
        assertParams("shellyswitch25-R1", "roller/0", "stop", "roller/0/power", "0", "roller/0/pos", "40",
                "temperature", "55.1", "overtemperature", "0", "relay/0/power", "0", "relay/0/energy", "5");
        assertTrue(device("shellyswitch25-R1").getRollerDevice());
        RecyclerView list = app.get().findViewById(R.id.my_recycler_view);
        TestSupport.waitFor("roller row", () -> TestSupport.row(list, "shellyswitch25-R1") != null);
        // A device marked as a roller is expected to be shown with the detail view holder.
        assertTrue(list.getChildViewHolder(TestSupport.row(list, "shellyswitch25-R1")) instanceof DeviceDetailViewHolder);

        // For a light, ison true gives "ON" in capitals, and the meter's power goes under
        // "light/0/power" rather than "relay/0/power".
        assertParams("shellyrgbw2-L1", "color/0/status", RGBW_COLOR, "color/0", "ON",
                "light/0/power", "3.5");
        assertFalse(device("shellyrgbw2-L1").getParameters().containsKey("relay/0/power"));
        assertParams("shellybulb-B1", "color/0/status", BULB_WHITE, "white/0", "OFF");
        assertParams("shellyem-E1", "emeter/0/power", "100.5", "emeter/0/reactive_power", "-2.5", "emeter/0/voltage", "230.1",
                "emeter/0/total", "1000", "emeter/0/total_returned", "7", "relay/0", "off");
        // A true overpower gives "overpower" instead of "on". An input with an event also gets
        // "input_event/0" holding the event and its count as JSON; the second input has no event,
        // so no key is written for it.
        assertParams("shelly1pm-P1", "relay/0", "overpower", "relay/1", "on", "input/0", "1",
                "input_event/0", "{\"event\":\"S\",\"event_cnt\":3}", "input/1", "0", "temperature", "40.5",
                "sensor/battery", "87", "adc/0", "11.9");
        assertFalse(device("shelly1pm-P1").getParameters().containsKey("input_event/1"));

        // The RGBW2 keeps one mode's keys: white now replaces colour.
        rgbw.answer("/status", "{\"lights\":[{\"ison\":false,\"mode\":\"white\",\"brightness\":40,\"power\":0,\"overpower\":false}]}");
        // Relies on the poll repeating, since the host's answer changes only after the first poll.
        TestSupport.waitFor("white mode", () -> "OFF".equals(device("shellyrgbw2-L1").getParameters().get("white/0")));
        assertFalse(device("shellyrgbw2-L1").getParameters().containsKey("color/0"));
        assertFalse(device("shellyrgbw2-L1").getParameters().containsKey("color/0/status"));
    }

    @Test
    public void mqttAnnounceUpdatesKnownDeviceRollerTopicMarksRollerUnknownDeviceAsksAnnounceAndIpOrder() throws Exception {
        broker = new TestSupport.Broker();
        List<String> commands = TestSupport.recorder();
        listener = broker.listen("shellies/command", commands);
        TestSupport.addNetwork(context, "home", broker.address(), "", "", "");
        app = TestSupport.start(context);
        // The time of the first announce request is recorded to respect the rate limit below.
        TestSupport.waitFor("announce asked", () -> commands.contains("shellies/command announce"));
        long asked = System.currentTimeMillis();
        broker.publish("shellies/announce", "{\"id\":\"shelly1-AB12\",\"mac\":\"AABBCCDDEE01\",\"ip\":\"10.0.0.10\",\"new_fw\":false,\"fw_ver\":\"1.0\"}");
        broker.publish("shellies/announce", "{\"id\":\"shellyswitch25-CD34\",\"mac\":\"AABBCCDDEE02\",\"ip\":\"10.0.0.9\",\"new_fw\":false,\"fw_ver\":\"1.0\"}");
        TestSupport.waitFor("both listed", () -> DeviceListFragment.devices.size() == 2);
        assertEquals("shellyswitch25-CD34", DeviceListFragment.devices.get(0).getName());

        broker.publish("shellies/announce", "{\"id\":\"shelly1-AB12\",\"mac\":\"AABBCCDDEE03\",\"ip\":\"10.0.0.2\",\"new_fw\":true,\"fw_ver\":\"1.1\"}");
        TestSupport.waitFor("updated", () -> "1.1".equals(device("shelly1-AB12").getFwVersion()));
        assertEquals(2, DeviceListFragment.devices.size());
        assertEquals("shelly1-AB12", DeviceListFragment.devices.get(0).getName());
        Device updated = device("shelly1-AB12");
        assertEquals("10.0.0.2", updated.getIp());
        assertEquals("AA:BB:CC:DD:EE:03", updated.getMac());
        assertTrue(updated.getNewFw());

        // A message on a roller topic is enough to mark the device as a roller.
        broker.publish("shellies/shellyswitch25-CD34/roller/0", "open");
        TestSupport.waitFor("roller", () -> device("shellyswitch25-CD34").getRollerDevice());

        Thread.sleep(Math.max(0, asked + 2100 - System.currentTimeMillis())); // announces are sent at most every 2 s
        // Cleared so that only an announce request caused by the next message is counted.
        commands.clear();
        // A topic from an id not in the list makes the app ask for announces, but no device is
        // added until that device announces itself.
        broker.publish("shellies/shellyix3-NEW/input/0", "1");
        TestSupport.waitFor("announce asked again", () -> commands.contains("shellies/command announce"));
        assertEquals(2, DeviceListFragment.devices.size());
    }
}
