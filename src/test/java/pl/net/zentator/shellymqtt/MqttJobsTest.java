/*
 * Robolectric tests that start MainActivity against a real mosquitto broker on loopback and check
 * the app's MQTT behaviour: the status text on connect and on broker loss, the announce and update
 * commands it publishes, and the device row and relay button it builds from announce and relay
 * messages. setUp clears stored rows and starts a fresh broker. tearDown closes the listener
 * client, then stops the activity, then closes the broker.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The broker connection, and devices announced and updated over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {

    /**
     * The first test closes this broker partway through and starts a new one, so tearDown's close
     * always acts on a live process.
     */
    private TestSupport.Broker broker;
    private ActivityController<MainActivity> app;
    /**
     * Only set by tests that record the app's commands; it stays null otherwise, hence the null
     * check in tearDown.
     */
    private MqttClient listener;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        broker = new TestSupport.Broker();
    }

    @After
    public void tearDown() throws Exception {
        if (listener != null) {
            // The broker may already have dropped the client, and Paho's disconnect throws on a
            // client that is not connected; close is still needed either way to release the
            // client.
            if (listener.isConnected()) {
                listener.disconnect();
            }
            listener.close();
        }
        if (app != null) {
            TestSupport.stop(app);
        }
        broker.close();
    }

    @Test
    public void connectsSubscribesAsksForAnnounceAndShowsConnectionLoss() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> commands = TestSupport.recorder();
        // Subscribed before the app starts so that the app's first publishes after connecting are
        // not missed.
        listener = broker.listen("shellies/command", commands);
        // Empty description server and HTTP credentials; addNetwork also stores "home" as the
        // selected network.
        TestSupport.addNetwork(context, "home", broker.address(), "", "", "");
        app = TestSupport.start(context);
        TextView status = app.get().findViewById(R.id.status);

        // The status is set after the app's MQTT connect completes off the main thread; waitFor
        // keeps the main looper running until the text appears.
        TestSupport.waitFor("connected", () -> status.getText().toString().startsWith("connected to"));
        assertEquals(app.get().getString(R.string.connected_to) + " tcp://" + broker.address(), status.getText().toString());
        // The Paho callback thread appends to the recorder while this thread reads it, and the
        // order of the two entries is asserted.
        TestSupport.waitFor("announce and update", () -> commands.size() >= 2);
        assertEquals("shellies/command announce", commands.get(0));
        assertEquals("shellies/command update", commands.get(1));

        // Killing the process drops the app's connection. A new broker is then started only so
        // that tearDown has one to close.
        broker.close();
        TestSupport.waitFor("connection lost", () -> status.getText().toString().equals(app.get().getString(R.string.connection_lost)));
        broker = new TestSupport.Broker();
    }

    @Test
    public void announceAddsRowAndDeviceMessagesSetItsState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.addNetwork(context, "home", broker.address(), "", "", "");
        app = TestSupport.start(context);
        TextView status = app.get().findViewById(R.id.status);
        TestSupport.waitFor("connected", () -> status.getText().toString().startsWith("connected to"));

        // Not retained, so the app must already be subscribed when this is published, which the
        // connected wait above ensures.
        broker.publish("shellies/announce", "{\"id\":\"shelly1-AB12\",\"mac\":\"AABBCCDDEEFF\",\"ip\":\"10.0.0.7\",\"new_fw\":false,\"fw_ver\":\"1.9.0\"}");
        RecyclerView list = app.get().findViewById(R.id.my_recycler_view);
        TestSupport.waitFor("row", () -> TestSupport.row(list, "shelly1-AB12") != null);
        View row = TestSupport.row(list, "shelly1-AB12");
        // The MAC from the announce is shown split into colon-separated pairs, so AABBCCDDEEFF
        // becomes AA:BB:CC:DD:EE:FF.
        assertEquals("shelly1-AB12 [MQTT]", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("FW: 1.9.0", ((TextView) row.findViewById(R.id.fw)).getText().toString());
        assertEquals("LAN: 10.0.0.7 / AA:BB:CC:DD:EE:FF", ((TextView) row.findViewById(R.id.ip)).getText().toString());

        TextView received = app.get().findViewById(R.id.received_data);
        // let the announce's own flash end first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        broker.publish("shellies/shelly1-AB12/relay/0", "on");
        // The received_data indicator is expected to turn red on a message and then return to
        // green, and both transitions are waited for.
        TestSupport.waitFor("indicator flash", () -> received.getCurrentTextColor() == Color.RED);
        TestSupport.waitFor("relay state", () -> {
            View r = TestSupport.row(list, "shelly1-AB12");
            return r != null && ((Button) r.findViewById(R.id.button1)).getText().toString().equals("on");
        });
        TestSupport.waitFor("indicator back", () -> received.getCurrentTextColor() == Color.GREEN);
    }
}
