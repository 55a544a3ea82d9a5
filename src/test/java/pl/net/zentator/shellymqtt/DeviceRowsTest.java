/*
 * Drives the device list through a shared DeviceRowSteps.Rig that holds a test broker, fake LAN
 * hosts and the started activity. The MQTT test announces every device type and publishes state
 * messages. It checks which view-holder class each row gets and the formatted text the row shows,
 * then clicks every control and compares the ordered list of published commands with one built
 * alongside the clicks. The LAN test gives each fake host a status answer, clicks one control per
 * device and compares each host's sorted non-polling requests. A fresh rig is made before each
 * test and closed after it.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static pl.net.zentator.shellymqtt.DeviceRowSteps.rgb;
import static pl.net.zentator.shellymqtt.DeviceRowSteps.tap;
import static pl.net.zentator.shellymqtt.DeviceRowSteps.text;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import devicehost.DeviceHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.net.zentator.shellymqtt.device.DeviceDetailViewHolder;
import pl.net.zentator.shellymqtt.device.DualRelayViewHolder;

/** Each device type gets its holder, shows its state, and every kind of control sends its command. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRowsTest {

    /**
     * Rebuilt for every test, so no broker messages, hosts or rows carry over between tests.
     */
    private DeviceRowSteps.Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceRowSteps.Rig();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, as JUnit always calls @After methods.
        rig.close();
    }

    /** Clicks on a row's button: device, view id, topic after shellies/<device>/, payload published. */
    private static final Object[][] MQTT_CLICKS = {
            {"shelly1-01", R.id.button1, "relay/0/command", "toggle"},
            {"shelly1pm-02", R.id.button1, "relay/0/command", "toggle"},
            {"shelly1l-03", R.id.button1, "relay/0/command", "toggle"},
            {"shellyplug-04", R.id.button1, "relay/0/command", "toggle"},
            {"shellyplug-s-05", R.id.button1, "relay/0/command", "toggle"},
            {"shellyswitch25-06", R.id.button1, "relay/0/command", "toggle"},
            {"shellyswitch25-06", R.id.button2, "relay/1/command", "toggle"},
            {"shellyswitch25-07", R.id.button1, "roller/0/command", "open"},
            {"shellyswitch25-07", R.id.button2, "roller/0/command", "close"},
            {"shellyswitch25-07", R.id.button3, "roller/0/command", "stop"},
            {"shellyuni-08", R.id.button1, "relay/0/command", "toggle"},
            {"shellyuni-08", R.id.button2, "relay/1/command", "toggle"},
            {"shellydimmer-09", R.id.button3, "light/0/set", "{\"turn\": \"toggle\"}"},
            {"shellydimmer-09", R.id.button2, "light/0/set", "{\"brightness\": 10}"},
            {"shellydimmer-09", R.id.button1, "light/0/set", "{\"brightness\": 1}"},
            {"ShellyVintage-10", R.id.button3, "light/0/set", "{\"turn\": \"toggle\"}"},
            {"ShellyVintage-10", R.id.button2, "light/0/set", "{\"brightness\": 60}"},
            {"ShellyVintage-10", R.id.button1, "light/0/set", "{\"brightness\": 50}"},
            {"ShellyBulbDuo-11", R.id.button3, "light/0/set", "{\"turn\": \"toggle\"}"},
            {"ShellyBulbDuo-11", R.id.button1, "light/0/set", "{\"brightness\": 40}"},
            {"shellybulb-12", R.id.color, "color/0/set", rgb("on", "color", 0, 0, 0)},
            {"shellyrgbw2-14", R.id.button1, "color/0/command", "toggle"},
            {"shellyem-17", R.id.button1, "relay/0/command", "toggle"}};

    /**
     * Announces all devices over MQTT, checks holders and shown state, then clicks every control;
     * the commands are compared in exact order, so the clicks must stay in the order the expected
     * list is built.
     */
    @Test
    public void mqttRowsPickTheirHolderShowStateAndPublishEveryControl() throws Exception {
        MainActivity activity = rig.start("secret");
        // Announces every entry of DeviceRowSteps.DEVICES through the broker.
        DeviceRowSteps.announceAll(rig, false);
        // Asserted before any roller message is published; the loop below checks all holders again
        // after the messages have arrived.
        assertEquals(DualRelayViewHolder.class, rig.holder("shellyswitch25-07"));
        rig.broker.publish("shellies/shellyswitch25-07/roller/0", "stop");
        // Two external sensors; the row rounds each to one decimal, so 21.53 shows as 21.5 and 19
        // as 19.0.
        rig.broker.publish("shellies/shelly1-01/ext_temperatures", "{\"0\":{\"tC\":21.53},\"1\":{\"tC\":19}}");
        rig.broker.publish("shellies/shellyix3-15/input_event/0", "{\"event\":\"S\",\"event_cnt\":3}");
        rig.broker.publish("shellies/shellybutton1-16/sensor/battery", "87");
        // Power of emeter channel 0 and total of channel 1; the assertions below expect 120.5 as
        // "120.50 W" and 1500 as "1.50 kWh", two decimals in both.
        rig.broker.publish("shellies/shellyem-17/emeter/0/power", "120.5");
        rig.broker.publish("shellies/shellyem-17/emeter/1/total", "1500");
        // The row showing the last published value is looked up before any other state is
        // asserted, since the messages are published in order and the assertions below do not
        // wait.
        rig.row("Total: 1.50 kWh");
        for (Object[] d : DeviceRowSteps.DEVICES) {
            // The device name is the failure message, so a wrong holder names its device.
            assertEquals((String) d[0], d[1], rig.holder((String) d[0]));
        }
        assertEquals("EXT: 21.5°C / 19.0°C", text(rig.row("shelly1-01"), R.id.ext_sensors));
        assertEquals("S / 3", text(rig.row("shellyix3-15"), R.id.input_1));
        assertEquals("Battery: 87%", text(rig.row("shellybutton1-16"), R.id.battery));
        assertEquals("Power: 120.50 W", text(rig.row("shellyem-17"), R.id.power1));
        assertEquals("Total: 1.50 kWh", text(rig.row("shellyem-17"), R.id.total2));

        // From here until the white-mode message the looper's clock stands still, so no row is rebound
        // while the colour lights are tapped (a bind holds their sends back for 100 ms).
        List<String> expected = new ArrayList<>();
        // Each entry adds "shellies/<device>/<topic> <payload>", the form in which rig.commands()
        // reports a publish.
        for (Object[] c : MQTT_CLICKS) {
            // The row is found again for every click instead of being kept, since the list can
            // rebind or reuse its views between clicks.
            TestSupport.row(rig.list(), (String) c[0]).findViewById((Integer) c[1]).performClick();
            expected.add("shellies/" + c[0] + "/" + c[2] + " " + c[3]);
        }
        // tap returns the progress the bar reports for a tap at 40 % of its width; the roller
        // publishes that value unchanged.
        int position = tap(TestSupport.row(rig.list(), "shellyswitch25-07").findViewById(R.id.seekBar), 0.4f);
        expected.add("shellies/shellyswitch25-07/roller/0/command/pos " + position);
        int brightness = tap(TestSupport.row(rig.list(), "shellydimmer-09").findViewById(R.id.sliderBrightness), 0.7f);
        expected.add("shellies/shellydimmer-09/light/0/set {\"turn\": \"on\", \"brightness\": " + brightness + "}");
        // Expected temperature is progress × 38 + 2700, so a progress of 50 gives 4600; brightness
        // 40 comes from the earlier click on this row's button1, which sent brightness 40.
        int temp = tap(TestSupport.row(rig.list(), "ShellyBulbDuo-11").findViewById(R.id.sliderTemp), 0.5f) * 38 + 2700;
        expected.add("shellies/ShellyBulbDuo-11/light/0/set {\"turn\":\"on\",\"brightness\":40,\"temp\":" + temp + "}");
        // The colour click in MQTT_CLICKS sent 0,0,0 before any colour was picked; after blue is
        // picked the same row sends 0,0,255.
        TestSupport.row(rig.list(), "shellybulb-12").findViewById(R.id.selectedColor).performClick();
        DeviceRowSteps.pick(activity, Color.BLUE);
        expected.add("shellies/shellybulb-12/color/0/set " + rgb("on", "color", 0, 0, 255));
        // Picking green, switching mode and toggling produce three publishes, all carrying the
        // last picked colour: first in colour mode, then in white mode, then a toggle back in
        // colour mode.
        TestSupport.row(rig.list(), "shellycolorbulb-13").findViewById(R.id.selectedColor).performClick();
        DeviceRowSteps.pick(activity, Color.GREEN);
        TestSupport.row(rig.list(), "shellycolorbulb-13").findViewById(R.id.buttonMode).performClick();
        TestSupport.row(rig.list(), "shellycolorbulb-13").findViewById(R.id.button3).performClick();
        expected.add("shellies/shellycolorbulb-13/color/0/set " + rgb("on", "color", 0, 255, 0));
        expected.add("shellies/shellycolorbulb-13/color/0/set " + rgb("on", "white", 0, 255, 0));
        expected.add("shellies/shellycolorbulb-13/color/0/set " + rgb("toggle", "color", 0, 255, 0));
        TestSupport.row(rig.list(), "shellyrgbw2-14").findViewById(R.id.selectedColor).performClick();
        DeviceRowSteps.pick(activity, Color.RED);
        // This device is expected to publish its own full JSON form with ison, gain and effect
        // instead of the rgb(...) helper's form.
        expected.add("shellies/shellyrgbw2-14/color/0/set {\"ison\":true,\"mode\":\"color\",\"red\":255,\"green\":0,\"blue\":0,\"white\":0,\"gain\":0,\"effect\":0}");

        // Switches the rgbw2 row to its white layout; the wait below needs both the white table
        // shown and channel 1 reading "off" before its toggles are clicked.
        rig.broker.publish("shellies/shellyrgbw2-14/white/0", "off");
        TestSupport.waitFor("white mode", () -> {
            View r = TestSupport.row(rig.list(), "shellyrgbw2-14");
            return r.findViewById(R.id.table_white).getVisibility() == View.VISIBLE && text(r, R.id.channel_1_toggle).equals("off");
        });
        // Toggle labels count from 1 and topics from 0: channel_2_toggle publishes white/1,
        // channel_1_toggle white/0.
        TestSupport.row(rig.list(), "shellyrgbw2-14").findViewById(R.id.channel_2_toggle).performClick();
        TestSupport.row(rig.list(), "shellyrgbw2-14").findViewById(R.id.channel_1_toggle).performClick();
        expected.add("shellies/shellyrgbw2-14/white/1/command toggle");
        expected.add("shellies/shellyrgbw2-14/white/0/command toggle");

        // Waits only for the count, then compares exactly, so an extra, missing or reordered
        // command fails the assertion.
        TestSupport.waitFor("commands", () -> rig.commands().size() >= expected.size());
        assertEquals(expected, rig.commands());
    }

    /**
     * Eight fake hosts each answer /status; one control per device is clicked, and every host must
     * receive exactly its expected requests.
     */
    @Test
    public void lanRowsSendEveryKindOfControlToTheirDevice() throws Exception {
        // One roller, stopped at position 50; the wait below needs this row to reach
        // DeviceDetailViewHolder before its seek bar is tapped.
        String roller = "{\"mac\":\"AABBCC0000B2\",\"rollers\":[{\"state\":\"stop\",\"power\":0,\"is_valid\":true,\"safety_switch\":false,"
                + "\"overtemperature\":false,\"stop_reason\":\"normal\",\"last_direction\":\"open\",\"current_pos\":50,"
                + "\"calibrating\":false,\"positioning\":true}]}";
        // One light in white mode, off, at brightness 40; the rgbw2 row must show its white table
        // before channel_3_toggle is clicked.
        String white = "{\"mac\":\"AABBCC0000B6\",\"lights\":[{\"ison\":false,\"mode\":\"white\",\"brightness\":40,\"power\":0,\"overpower\":false}]}";
        String[][] devices = {
                {"shelly1-L1", "{\"mac\":\"AABBCC0000B1\"}"}, {"shellyswitch25-L2", roller},
                {"shellydimmer-L3", "{\"mac\":\"AABBCC0000B3\"}"}, {"ShellyBulbDuo-L4", "{\"mac\":\"AABBCC0000B4\"}"},
                {"shellycolorbulb-L5", "{\"mac\":\"AABBCC0000B5\"}"}, {"shellyrgbw2-L6", white},
                {"shellybulb-L7", "{\"mac\":\"AABBCC0000B7\"}"}, {"shellyuni-L8", "{\"mac\":\"AABBCC0000B8\"}"}};
        for (String[] d : devices) {
            // The MAC given to rig.host is "AABBCC0000" plus the name's last two characters;
            // "shelly1-L1" gives "AABBCC0000L1".
            rig.host(d[0], "AABBCC0000" + d[0].substring(d[0].length() - 2), d[1]);
        }
        // Hosts are created first, so they already answer when the list starts.
        MainActivity activity = rig.start("secret");
        for (String[] d : devices) {
            // LAN rows carry the device name with " [LAN]" appended.
            rig.row(d[0] + " [LAN]");
        }
        // The roller seek bar and the white channel toggles are clicked below, so both layouts
        // must be in place first.
        TestSupport.waitFor("roller and white mode", () -> rig.holder("shellyswitch25-L2") == DeviceDetailViewHolder.class
                && TestSupport.row(rig.list(), "shellyrgbw2-L6").findViewById(R.id.table_white).getVisibility() == View.VISIBLE);

        TestSupport.row(rig.list(), "shelly1-L1").findViewById(R.id.button1).performClick();
        TestSupport.row(rig.list(), "shellyswitch25-L2").findViewById(R.id.button1).performClick();
        int position = tap(TestSupport.row(rig.list(), "shellyswitch25-L2").findViewById(R.id.seekBar), 0.2f);
        TestSupport.row(rig.list(), "shellydimmer-L3").findViewById(R.id.button3).performClick();
        int brightness = tap(TestSupport.row(rig.list(), "shellydimmer-L3").findViewById(R.id.sliderBrightness), 0.7f);
        SeekBar tempSlider = TestSupport.row(rig.list(), "ShellyBulbDuo-L4").findViewById(R.id.sliderTemp);
        // Same mapping as the MQTT test: progress × 38 + 2700.
        int temp = tap(tempSlider, 0.5f) * 38 + 2700;
        TestSupport.row(rig.list(), "shellycolorbulb-L5").findViewById(R.id.selectedColor).performClick();
        DeviceRowSteps.pick(activity, Color.BLUE);
        TestSupport.row(rig.list(), "shellycolorbulb-L5").findViewById(R.id.buttonMode).performClick();
        // This bulb's white-mode slider maps differently: 3000 + progress × 35, so a progress of
        // 50 gives 4750.
        int bulbTemp = 3000 + tap(TestSupport.row(rig.list(), "shellycolorbulb-L5").findViewById(R.id.sliderTemp), 0.5f) * 35;
        // channel_3_toggle is expected to request /white/2, one below its label number.
        TestSupport.row(rig.list(), "shellyrgbw2-L6").findViewById(R.id.channel_3_toggle).performClick();
        TestSupport.row(rig.list(), "shellybulb-L7").findViewById(R.id.button1).performClick();
        TestSupport.row(rig.list(), "shellyuni-L8").findViewById(R.id.button2).performClick();

        // Rows follow the order of devices, and rig.hosts.get(i) is read as the host made in the
        // i-th rig.host call.
        String[][] expected = {
                {"/relay/0?turn=toggle"}, {"/roller/0?go=open", "/roller/0?roller_pos=" + position},
                {"/light/0?turn=toggle", "/light/0?brightness=" + brightness}, {"/light/0?temp=" + temp},
                {"/light/0?turn=on&mode=color&red=0&green=0&blue=255&white=0&gain=0&temp=0&brightness=0&effect=0", "/settings?mode=white",
                        "/color/0?brightness=0&gain=0&temp=" + bulbTemp},
                {"/white/2?turn=toggle"}, {"/light/0?turn=toggle"}, {"/relay/1?turn=toggle"}};
        for (int i = 0; i < devices.length; i++) {
            DeviceHost host = rig.hosts.get(i);
            // Sorted to match commands(), which sorts because requests to one host may arrive on
            // several threads.
            List<String> want = new ArrayList<>(Arrays.asList(expected[i]));
            Collections.sort(want);
            // Waits for the count first, then compares exactly, so a missing or extra request
            // names its device.
            TestSupport.waitFor(devices[i][0] + " commands", () -> commands(host).size() >= want.size());
            assertEquals(devices[i][0], want, commands(host));
        }
    }

    /** Requests other than the list's own /settings and /status, sorted (the app sends them on several threads). */
    private static List<String> commands(DeviceHost host) {
        // Filters out the list's own /status and /settings requests on every call, so each poll's
        // requests never count as commands.
        List<String> out = new ArrayList<>();
        for (String r : host.requests()) {
            if (!r.equals("/status") && !r.equals("/settings")) {
                out.add(r);
            }
        }
        Collections.sort(out);
        return out;
    }
}
