/*
 * Fixtures shared by the tests. They start a mosquitto process per Broker and an HttpServer for
 * device descriptions, seed and clear Realm rows, start and stop MainActivity, and run
 * Robolectric's main looper while real background threads (MQTT, HTTP) finish. A test typically
 * calls resetApp, seeds networks or devices, calls start, then calls waitFor on what the UI or
 * data should show, and finally calls stop. Every realm() call opens an instance of the default
 * Realm configuration.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.cache.CachedDevices;
import pl.net.zentator.shellymqtt.cache.Network;
import pl.net.zentator.shellymqtt.ui.fragments.FragmentAccess;

/** Hosts on loopback and steps shared by the tests. */
public final class TestSupport {

    /** A broker address on loopback where nothing listens (port 1 is never ours), for tests without MQTT. */
    public static final String NO_BROKER = "127.0.0.1:1";

    private TestSupport() {
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket is closed on return, so the port is
        // free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Debian's mosquitto on a free loopback port. */
    public static final class Broker implements AutoCloseable {
        public final int port;
        private final Process process;

        public Broker() throws Exception {
            port = freePort();
            // Needs a mosquitto binary on the PATH. Its output is merged and discarded.
            process = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Tries a TCP connect every 50 ms for up to 10 s and returns on the first success;
            // after the deadline the last connection error is thrown.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(50);
                }
            }
        }

        public String address() {
            return "127.0.0.1:" + port;
        }

        /** A client recording "topic payload" of every message matching the filter. */
        public MqttClient listen(String filter, final List<String> received) throws MqttException {
            // A random client id with in-memory persistence, so clients from different tests never
            // share session state.
            MqttClient client = new MqttClient("tcp://" + address(), MqttClient.generateClientId(), new MemoryPersistence());
            client.connect();
            // The callback runs on Paho's thread, so the list passed in must tolerate concurrent
            // reads, as recorder's does. The message's toString is its payload text.
            client.subscribe(filter, (topic, message) -> received.add(topic + " " + message));
            return client;
        }

        public void publish(String topic, String payload) throws MqttException {
            // A new client for each message, sent at QoS 0 and not retained, so only clients
            // subscribed at that moment receive it.
            MqttClient client = new MqttClient("tcp://" + address(), MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            client.connect(options);
            client.publish(topic, payload.getBytes(), 0, false);
            client.disconnect();
            client.close();
        }

        @Override
        public void close() throws Exception {
            // Waiting for the process to exit frees its port before the next broker starts.
            process.destroy();
            process.waitFor();
        }
    }

    /** Answers GET path+query with the JSON set for it, 404 otherwise; the app sends it no credentials. */
    public static final class DescriptionServer {
        public final Map<String, String> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        public DescriptionServer() {
            try {
                // Port 0 on the loopback address gives an ephemeral port; a backlog of 0 leaves
                // the system default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                // The key is the raw request URI, path plus query, so "/describe" and
                // "/describe?x=1" are different answers.
                String body = answers.get(exchange.getRequestURI().toString());
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body. An unknown URI therefore gets
                // 404 with no body, and an answer set to "" gets 200 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        public String url() {
            // Always points at "/describe", so tests must put their answer under that key.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/describe";
        }

        public void stop() {
            server.stop(0);
        }
    }

    public static List<String> recorder() {
        // Copy-on-write, so Paho's thread can append while the test thread reads it.
        return new CopyOnWriteArrayList<>();
    }

    public static Realm realm() {
        // A new instance on each call, which is never closed here.
        return Realm.getInstance(new RealmConfiguration.Builder().build());
    }

    public static void cacheDevice(String networkId, String name, String ip) {
        Realm realm = realm();
        realm.beginTransaction();
        CachedDevices d = realm.createObject(CachedDevices.class);
        d.setNetworkID(networkId);
        d.setName(name);
        d.setIp(ip);
        // Empty MAC; only the network id, name and IP vary.
        d.setMac("");
        realm.commitTransaction();
    }

    /** Clears what earlier tests left in the process: the stored rows and the device list. */
    public static void resetApp() {
        Realm realm = realm();
        realm.beginTransaction();
        // Both kinds of row are deleted inside one transaction, and the transaction commits before
        // FragmentAccess.reset runs.
        for (Network n : realm.where(Network.class).findAll()) {
            n.deleteFromRealm();
        }
        for (CachedDevices d : realm.where(CachedDevices.class).findAll()) {
            d.deleteFromRealm();
        }
        realm.commitTransaction();
        FragmentAccess.reset();
    }

    /** Stores a network and selects it, as the settings screen does. */
    public static Network addNetwork(Context context, String name, String broker, String descriptionServer,
                                     String login, String password) {
        Realm realm = realm();
        realm.beginTransaction();
        Network n = realm.createObject(Network.class);
        n.setNetworkName(name);
        // Tests rely on this id format, e.g. "alpha" gets "alpha-id".
        n.setNetworkID(name + "-id");
        n.setMqttServer(broker);
        n.setMqttUserName("");
        n.setMqttPassword("");
        n.setDescriptionServer(descriptionServer);
        n.setHttpUserName(login);
        n.setHttpPassword(password);
        n.setCloudTokenKey("");
        n.setCloudServer("");
        realm.commitTransaction();
        // commit rather than apply, so the selection is on disk before the activity reads it.
        context.getSharedPreferences("settings", 0).edit().putString("networkName", name).commit();
        return n;
    }

    /** Starts MainActivity from its launcher intent with the intro already confirmed. */
    public static ActivityController<MainActivity> start(Context context) {
        context.getSharedPreferences("MyPref", 0).edit().putBoolean("introPopup", false).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static void stop(ActivityController<MainActivity> controller) {
        // Lifecycle calls run in reverse order of setup, and FragmentAccess.reset follows the
        // destroy.
        controller.pause().stop().destroy();
        FragmentAccess.reset();
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 15 s wall-clock limit. Each pass advances the looper clock by 100 ms and then sleeps
        // 20 ms of real time so background threads can post their work; a condition already true
        // returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list whose text contains the given text (laid out first), or null. */
    public static View row(RecyclerView list, String text) {
        // A fixed 1080 by 20000 pixel size is large enough that every row of a short list is bound
        // and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first row whose subtree has a TextView containing the text; an empty
            // text matches the first row that has any TextView.
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean contains(View view, String text) {
        // Depth-first: a view's own text is checked before its children's.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
