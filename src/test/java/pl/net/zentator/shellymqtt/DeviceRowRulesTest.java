/*
 * Each test builds a Rig with a broker, a description server and device hosts, starts the app
 * against them and acts on rows of the device list. Effects are read either from the MQTT
 * publishes the Rig records or from the requests each host reports.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;

import devicehost.DeviceHost;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the rows: which transport carries their commands, inputs disabled by the description server,
 * sliders that follow the device again after release, and readings kept to the device a row shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRowRulesTest {

    private DeviceRowSteps.Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceRowSteps.Rig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /**
     * Looks up the row's button fresh on each call, since rows may be rebound between steps.
     */
    private Button button(String row, int id) {
        return TestSupport.row(rig.list(), row).findViewById(id);
    }

    @Test
    public void mqttWinsOverLanAndADeviceWithoutTransportSendsNothing() throws Exception {
        DeviceHost both = rig.host("shelly1-A1", "AABBCC0000A1", "{\"mac\":\"AABBCC0000A1\"}");
        // This host answers /status with text that is not JSON; its row is then expected to show
        // only the address and a slash, the text the test calls quiet.
        DeviceHost none = rig.host("shelly1-A2", "AABBCC0000A2", "not json");
        rig.start("secret");
        rig.row("shelly1-A1 [LAN]");
        TestSupport.waitFor("status asked", () -> none.requests().contains("/status"));
        String quiet = none.address() + " /";
        rig.row(quiet);
        // Announcing the LAN device over MQTT must relabel its row from [LAN] to [MQTT].
        rig.announce("shelly1-A1", "AABBCC0000A1", both.address(), false);
        rig.row("shelly1-A1 [MQTT]");

        button(quiet, R.id.button1).performClick();
        button("shelly1-A1", R.id.button1).performClick();
        TestSupport.waitFor("MQTT command", () -> !rig.commands().isEmpty());
        // The pause gives any stray HTTP or second MQTT command time to arrive before the list is
        // checked for exactly one entry.
        Thread.sleep(500);
        assertEquals(Collections.singletonList("shellies/shelly1-A1/relay/0/command toggle"), rig.commands());
        assertFalse(both.requests().contains("/relay/0?turn=toggle"));
        assertFalse(none.requests().contains("/relay/0?turn=toggle"));
    }

    @Test
    public void aDisabledInputTurnsItsButtonRedAndBlocksItsCommand() throws Exception {
        // Keys use the colon-separated MAC, so the app must ask for the description with the
        // announced MAC reformatted, for example AABBCC0000E1 as AA:BB:CC:00:00:E1.
        rig.describer.answers.put("/describe?mac=AA:BB:CC:00:00:E1", "{\"mac\":\"AA:BB:CC:00:00:E1\",\"input_1_en\":0}");
        rig.describer.answers.put("/describe?mac=AA:BB:CC:00:00:E2", "{\"mac\":\"AA:BB:CC:00:00:E2\",\"input_2_en\":0}");
        rig.start("secret");
        rig.announce("shelly1-E1", "AABBCC0000E1", "10.0.0.1", false);
        rig.announce("shellyswitch25-E2", "AABBCC0000E2", "10.0.0.2", false);
        rig.row("shelly1-E1 [MQTT]");
        rig.row("shellyswitch25-E2 [MQTT]");
        TestSupport.waitFor("described", () -> button("shelly1-E1", R.id.button1).getCurrentTextColor() == Color.RED
                && button("shellyswitch25-E2", R.id.button2).getCurrentTextColor() == Color.RED);
        // Only the disabled channel turns red; the two-channel device's first button stays black.
        assertEquals(Color.BLACK, button("shellyswitch25-E2", R.id.button1).getCurrentTextColor());

        button("shelly1-E1", R.id.button1).performClick();
        button("shellyswitch25-E2", R.id.button2).performClick();
        button("shellyswitch25-E2", R.id.button1).performClick();
        TestSupport.waitFor("enabled channel's command", () -> !rig.commands().isEmpty());
        // Of the three clicks, only the one on an enabled input publishes, and button1 of the
        // two-channel device maps to relay/0.
        assertEquals(Collections.singletonList("shellies/shellyswitch25-E2/relay/0/command toggle"), rig.commands());
    }

    private static String light(String mac, int brightness) {
        return "{\"mac\":\"" + mac + "\",\"lights\":[{\"ison\":true,\"brightness\":" + brightness + ",\"temp\":3000}]}";
    }

    /**
     * True only when every named row's brightness slider shows exactly the given progress.
     */
    private boolean brightnessSliders(String[] names, int progress) {
        for (String name : names) {
            if (((SeekBar) TestSupport.row(rig.list(), name).findViewById(R.id.sliderBrightness)).getProgress() != progress) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aReleasedLanSliderFollowsTheDeviceAgain() throws Exception {
        String[] names = {"shellydimmer-S1", "ShellyVintage-S2", "ShellyBulbDuo-S3"};
        for (int i = 0; i < names.length; i++) {
            // Host i gets MAC AABBCC0000C plus i, so index i of rig.hosts matches names[i] when
            // the status is changed below.
            rig.host(names[i], "AABBCC0000C" + i, light("AABBCC0000C" + i, 40));
        }
        rig.start("secret");
        for (String name : names) {
            rig.row(name + " [LAN]");
        }
        TestSupport.waitFor("brightness 40", () -> brightnessSliders(names, 40));
        for (String name : names) {
            // A tap at 70 percent of the width moves each slider away from 40 and releases it. The
            // later wait for 20 then shows that the slider follows the device again instead of
            // holding the user's value.
            DeviceRowSteps.tap(TestSupport.row(rig.list(), name).findViewById(R.id.sliderBrightness), 0.7f);
        }
        for (int i = 0; i < names.length; i++) {
            rig.hosts.get(i).answer("/status", light("AABBCC0000C" + i, 20));
        }
        TestSupport.waitFor("brightness 20", () -> brightnessSliders(names, 20));
    }

    @Test
    public void aRowReboundByTheSearchShowsNoReadingOfItsFormerDevice() throws Exception {
        MainActivity activity = rig.start("secret");
        rig.announce("shelly1-AA", "AABBCC0000F1", "10.0.0.1", false);
        rig.announce("shellyswitch25-AA", "AABBCC0000F2", "10.0.0.2", false);
        rig.announce("shelly1-BB", "AABBCC0000F3", "10.0.0.3", false);
        rig.announce("shellyswitch25-BB", "AABBCC0000F4", "10.0.0.4", false);
        // Readings go only to the AA devices and to shellyswitch25-BB. The expected texts show
        // 21.53 °C rounded to one decimal and an energy of 60000 shown as 1.00 kWh.
        rig.broker.publish("shellies/shelly1-AA/ext_temperatures", "{\"0\":{\"tC\":21.53}}");
        rig.broker.publish("shellies/shellyswitch25-AA/relay/0/energy", "60000");
        rig.broker.publish("shellies/shellyswitch25-BB/relay/0/power", "5");
        rig.row("EXT: 21.5°C");
        rig.row("1.00 kWh");
        rig.row("Power: 5.00 W / 0.00 kWh");

        MenuItem searchItem = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("bb", false);
        // The query bb matches the two upper-case BB devices, so the search ignores case.
        TestSupport.waitFor("two rows", () -> rig.list().getAdapter().getItemCount() == 2);
        assertEquals("Power: 5.00 W / 0.00 kWh", DeviceRowSteps.text(rig.row("shellyswitch25-BB"), R.id.power1));
        // shelly1-BB got no temperature, so its sensor area must stay hidden even if its row view
        // last showed shelly1-AA's reading.
        assertEquals(View.GONE, rig.row("shelly1-BB").findViewById(R.id.ext_sensors).getVisibility());
    }
}
