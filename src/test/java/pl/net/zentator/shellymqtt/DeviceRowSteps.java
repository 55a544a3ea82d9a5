/*
 * Shared fixtures for the device-row tests. A Rig owns everything one test runs against: it resets
 * the app, starts a broker and subscribes a listener to shellies/# before anything is published,
 * so received captures every message in order. Tests add hosts, call start to publish the host
 * list and launch the app, then announce devices and wait for rows. close tears it all down in
 * reverse dependency order. The static helpers act on views: they touch a seek bar, pick a colour
 * swatch and read a row's text.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import devicehost.DeviceHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.device.*;

/** Steps of the device-row tests: the hosts one test starts, announces, taps on seek bars, the colour picker. */
public final class DeviceRowSteps {

    private DeviceRowSteps() {
    }

    /** One device of each type (the name before the first '-') and the holder the list must pick for it. */
    public static final Object[][] DEVICES = {
            {"shelly1-01", RelayViewHolder.class}, {"shelly1pm-02", DeviceViewHolder.class},
            {"shelly1l-03", SingleRelayViewHolder.class}, {"shellyplug-04", SingleRelayViewHolder.class},
            {"shellyplug-s-05", PowerMeterViewHolder.class}, {"shellyswitch25-06", DualRelayViewHolder.class},
            {"shellyswitch25-07", DeviceDetailViewHolder.class}, {"shellyuni-08", DeviceViewHolder5.class},
            {"shellydimmer-09", DeviceViewHolder3.class}, {"ShellyVintage-10", DeviceViewHolder6.class},
            {"ShellyBulbDuo-11", LightViewHolder.class}, {"shellybulb-12", BulbViewHolder.class},
            {"shellycolorbulb-13", DeviceViewHolder2.class}, {"shellyrgbw2-14", DeviceViewHolder4.class},
            {"shellyix3-15", InputViewHolder.class}, {"shellybutton1-16", BatteryViewHolder.class},
            {"shellyem-17", EmeterViewHolder.class}, {"shellyht-18", DeviceItemViewHolder.class}};

    /** Announces every device of DEVICES ("10.0.0.N", new_fw as given) and waits for their rows. */
    public static void announceAll(Rig rig, boolean newFw) throws MqttException {
        // Entry i gets MAC AABBCC0000 plus i as two digits and IP 10.0.0.(i+1); for example index
        // 5, shellyswitch25-06, is AABBCC000005 at 10.0.0.6.
        for (int i = 0; i < DEVICES.length; i++) {
            rig.announce((String) DEVICES[i][0], String.format("AABBCC0000%02d", i), "10.0.0." + (i + 1), newFw);
        }
        // All announces go out first and the rows are waited for afterwards, so the list fills
        // while earlier rows are being checked.
        for (Object[] d : DEVICES) {
            rig.row((String) d[0]);
        }
    }

    /** The broker, a listener on shellies/#, a description server, device hosts and the app of one test. */
    public static final class Rig implements AutoCloseable {
        public final TestSupport.Broker broker;
        public final TestSupport.DescriptionServer describer = new TestSupport.DescriptionServer();
        public final List<DeviceHost> hosts = new ArrayList<>();
        /**
         * Filled by the listener and read by commands(), so the subscription must be live before
         * the app publishes.
         */
        public final List<String> received = TestSupport.recorder();
        private final MqttClient listener;
        public ActivityController<MainActivity> app;

        public Rig() throws Exception {
            TestSupport.resetApp();
            broker = new TestSupport.Broker();
            // Subscribing in the constructor, before start or any announce, keeps the first
            // publishes from being missed.
            listener = broker.listen("shellies/#", received);
        }

        /** A device (login admin, password secret) answering /settings with its name and MAC, and /status. */
        public DeviceHost host(String name, String mac, String status) throws IOException {
            DeviceHost host = new DeviceHost(0, "admin", "secret");
            host.answer("/settings", "{\"device\":{\"hostname\":\"" + name + "\",\"mac\":\"" + mac + "\"}}");
            host.answer("/status", status);
            // Hosts are kept in creation order, which start uses for the IP list and tests use to
            // index them.
            hosts.add(host);
            return host;
        }

        /** Lists the hosts on the description server, selects a network with HTTP login admin/password, starts the app. */
        public MainActivity start(String password) {
            StringBuilder ips = new StringBuilder();
            for (DeviceHost h : hosts) {
                // Builds a JSON array of quoted addresses with commas after the first; two hosts
                // at a and b give ["a","b"].
                ips.append(ips.length() == 0 ? "" : ",").append('"').append(h.address()).append('"');
            }
            describer.answers.put("/describe?getAllIP=true", "[" + ips + "]");
            Context context = RuntimeEnvironment.getApplication();
            TestSupport.addNetwork(context, "home", broker.address(), describer.url(), "admin", password);
            app = TestSupport.start(context);
            TextView status = app.get().findViewById(R.id.status);
            // Waiting until the status line starts with connected to means the app reports a
            // broker connection before the test announces devices.
            TestSupport.waitFor("connected", () -> status.getText().toString().startsWith("connected to"));
            return app.get();
        }

        public void announce(String id, String mac, String ip, boolean newFw) throws MqttException {
            broker.publish("shellies/announce", "{\"id\":\"" + id + "\",\"mac\":\"" + mac + "\",\"ip\":\"" + ip
                    + "\",\"new_fw\":" + newFw + ",\"fw_ver\":\"1.9.0\"}");
        }

        public RecyclerView list() {
            return app.get().findViewById(R.id.my_recycler_view);
        }

        /** The laid-out row showing the text, waited for; look it up again after the looper ran. */
        public View row(String text) {
            TestSupport.waitFor("row " + text, () -> TestSupport.row(list(), text) != null);
            // The second lookup returns the view as laid out now, since the one seen inside the
            // wait may have been rebound.
            return TestSupport.row(list(), text);
        }

        public Class<?> holder(String text) {
            return list().getChildViewHolder(row(text)).getClass();
        }

        /** The app's publishes on device topics (commands, settings, positions) as "topic payload", in order. */
        public List<String> commands() {
            List<String> out = new ArrayList<>();
            for (String m : received) {
                // The topic is everything before the first space of each recorded "topic payload"
                // line.
                String topic = m.substring(0, m.indexOf(' '));
                // Keeps publishes to a device's own command, set or pos topics and drops anything
                // on the shared shellies/command topic. For example,
                // shellies/shelly1-A1/relay/0/command toggle stays.
                if (!topic.equals("shellies/command") && (topic.endsWith("/command") || topic.endsWith("/set") || topic.endsWith("/pos"))) {
                    out.add(m);
                }
            }
            return out;
        }

        /**
         * Closes in reverse dependency order: the listener and the app, both clients of the
         * broker, go first, then the hosts and description server, and the broker last.
         */
        @Override
        public void close() throws Exception {
            if (listener.isConnected()) {
                listener.disconnect();
            }
            listener.close();
            if (app != null) {
                TestSupport.stop(app);
            }
            for (DeviceHost h : hosts) {
                h.stop();
            }
            describer.stop();
            broker.close();
        }
    }

    /** The text of the view with the given id in the row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger's tap on a seek bar at the fraction of its width; returns the progress it set. */
    public static int tap(SeekBar bar, float fraction) {
        // Maps the fraction onto the track inside the padding; with width 200, padding 10 on each
        // side and fraction 0.7 this is 10 + 0.7 × 180 = 136.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 100 ms apart make a tap with no drag, so the progress is
        // set from that one point.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        return bar.getProgress();
    }

    /** Taps the swatch of the given colour in the colour picker the app has just opened. */
    public static void pick(AppCompatActivity activity, int colour) {
        // Idling first lets the picker dialog fragment be committed so the tag lookup can find it;
        // idling afterwards lets the app act on the chosen colour.
        TestSupport.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.select_color));
        Assert.assertNotNull("colour picker shown", picker);
        View swatch = swatch(picker.getDialog().getWindow().getDecorView(), colour);
        Assert.assertNotNull("swatch " + Integer.toHexString(colour), swatch);
        swatch.performClick();
        TestSupport.idle();
    }

    private static View swatch(View view, int colour) {
        // Matches on the exact colour int of a plain ColorDrawable background, so alpha must match
        // too; the search is depth-first and returns the first hit.
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == colour) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = swatch(((ViewGroup) view).getChildAt(i), colour);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colour-light state the bulbs send: white, gain, temp and brightness all 0 here. */
    public static String rgb(String turn, String mode, int red, int green, int blue) {
        // Everything but turn, mode and the three channels is fixed, so with this helper a test
        // can vary only the colour and the mode.
        return String.format("{\"turn\":\"%s\",\"mode\":\"%s\",\"red\":%d,\"green\":%d,\"blue\":%d,"
                + "\"white\":0,\"gain\":0,\"temp\":0,\"brightness\":0,\"effect\":0}", turn, mode, red, green, blue);
    }
}
