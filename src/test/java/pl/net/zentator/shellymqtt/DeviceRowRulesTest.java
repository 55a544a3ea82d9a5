package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import devicehost.DeviceHost;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the rows' commands: which transport carries them, and inputs disabled by the description server. */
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

    private Button button(String row, int id) {
        return TestSupport.row(rig.list(), row).findViewById(id);
    }

    @Test
    public void mqttWinsOverLanAndADeviceWithoutTransportSendsNothing() throws Exception {
        DeviceHost both = rig.host("shelly1-A1", "AABBCC0000A1", "{\"mac\":\"AABBCC0000A1\"}");
        DeviceHost none = rig.host("shelly1-A2", "AABBCC0000A2", "not json");
        rig.start("secret");
        rig.row("shelly1-A1 [LAN]");
        TestSupport.waitFor("status asked", () -> none.requests().contains("/status"));
        String quiet = none.address() + " /";
        rig.row(quiet);
        rig.announce("shelly1-A1", "AABBCC0000A1", both.address(), false);
        rig.row("shelly1-A1 [MQTT]");

        button(quiet, R.id.button1).performClick();
        button("shelly1-A1", R.id.button1).performClick();
        TestSupport.waitFor("MQTT command", () -> !rig.commands().isEmpty());
        Thread.sleep(500);
        assertEquals(Collections.singletonList("shellies/shelly1-A1/relay/0/command toggle"), rig.commands());
        assertFalse(both.requests().contains("/relay/0?turn=toggle"));
        assertFalse(none.requests().contains("/relay/0?turn=toggle"));
    }

    @Test
    public void aDisabledInputTurnsItsButtonRedAndBlocksItsCommand() throws Exception {
        rig.describer.answers.put("/describe?mac=AA:BB:CC:00:00:E1", "{\"mac\":\"AA:BB:CC:00:00:E1\",\"input_1_en\":0}");
        rig.describer.answers.put("/describe?mac=AA:BB:CC:00:00:E2", "{\"mac\":\"AA:BB:CC:00:00:E2\",\"input_2_en\":0}");
        rig.start("secret");
        rig.announce("shelly1-E1", "AABBCC0000E1", "10.0.0.1", false);
        rig.announce("shellyswitch25-E2", "AABBCC0000E2", "10.0.0.2", false);
        rig.row("shelly1-E1 [MQTT]");
        rig.row("shellyswitch25-E2 [MQTT]");
        TestSupport.waitFor("described", () -> button("shelly1-E1", R.id.button1).getCurrentTextColor() == Color.RED
                && button("shellyswitch25-E2", R.id.button2).getCurrentTextColor() == Color.RED);
        assertEquals(Color.BLACK, button("shellyswitch25-E2", R.id.button1).getCurrentTextColor());

        button("shelly1-E1", R.id.button1).performClick();
        button("shellyswitch25-E2", R.id.button2).performClick();
        button("shellyswitch25-E2", R.id.button1).performClick();
        TestSupport.waitFor("enabled channel's command", () -> !rig.commands().isEmpty());
        assertEquals(Collections.singletonList("shellies/shellyswitch25-E2/relay/0/command toggle"), rig.commands());
    }
}
