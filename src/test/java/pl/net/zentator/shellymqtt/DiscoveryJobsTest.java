/*
 * Checks the ways a device reaches the list without an MQTT announce: an mDNS service that
 * NsdManager resolves, an address list from a description server, and Realm cache entries for the
 * current network. It also covers the repeated status poll and the flags it sets, search
 * filtering, and pull-to-refresh with the announce it sends. Each test adds its own network with
 * TestSupport.addNetwork and then starts MainActivity. Every server, client and controller a test
 * creates is kept in a field, so tearDown can stop the activity first and then the MQTT listener,
 * broker, description server and hosts. resetApp runs before each test.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import devicehost.DeviceHost;

import java.lang.reflect.Method;
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowNsdManager;

import pl.net.zentator.shellymqtt.cache.CachedDevices;

/** Devices from mDNS, the description server and the cache; the status poll; refresh and search. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every DeviceHost made through host(); all are stopped in tearDown.
     */
    private final List<DeviceHost> hosts = new ArrayList<>();
    /**
     * These stay null unless a test creates them; tearDown checks each one for null.
     */
    private TestSupport.DescriptionServer describer;
    private TestSupport.Broker broker;
    private MqttClient listener;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is stopped before the servers it talks to are shut down.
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
        if (describer != null) {
            describer.stop();
        }
        for (DeviceHost host : hosts) {
            host.stop();
        }
    }

    private DeviceHost host() throws Exception {
        // The credentials match those the tests pass to addNetwork, so the app's requests to the
        // host carry them.
        DeviceHost host = new DeviceHost(0, "admin", "secret");
        hosts.add(host);
        return host;
    }

    private RecyclerView list() {
        return app.get().findViewById(R.id.my_recycler_view);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only name and type are set; the type is the one the app's discovery listener is registered
     * for.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_http._tcp");
        return info;
    }

    @Test
    public void mdnsServiceIsResolvedListedAndCached() {
        TestSupport.addNetwork(context, "home", TestSupport.NO_BROKER, "", "admin", "secret");
        app = TestSupport.start(context);
        ShadowNsdManager nsd = shadowOf((NsdManager) app.get().getSystemService(Context.NSD_SERVICE));
        // The first listener the app registered for that service type.
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_http._tcp").get(0);
        NsdServiceInfo printer = service("printer-1");
        NsdServiceInfo plug = service("shellyplug-s-1234AB");
        discovery.onServiceFound(printer);
        discovery.onServiceFound(plug);
        // The non-Shelly service is found but never handed to resolve, so no resolve listener
        // exists for it.
        assertNull(nsd.getResolveListeners(printer));

        // A separate info object carries the resolved host and port, as a resolve callback would.
        NsdServiceInfo resolved = service("shellyplug-s-1234AB");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(80);
        nsd.getResolveListeners(plug).get(0).onServiceResolved(resolved);
        TestSupport.waitFor("LAN row", () -> TestSupport.row(list(), "LAN: 127.0.0.1 /") != null);
        // Exactly one row: the printer added nothing.
        assertEquals(1, list().getAdapter().getItemCount());
        // The network added as "home" is looked up here by the ID "home-id", and the resolved
        // address must have been stored for the device name.
        CachedDevices cached = TestSupport.realm().where(CachedDevices.class)
                .equalTo("networkID", "home-id").equalTo("name", "shellyplug-s-1234AB").findFirst();
        assertEquals("127.0.0.1", cached.getIp());
    }

    @Test
    public void descriptionServerListsDeviceWithDescriptionAndInputs() throws Exception {
        DeviceHost host = host();
        // The host reports its MAC without colons, but the description server is asked for it in
        // colon form below.
        host.answer("/settings", "{\"device\":{\"hostname\":\"shelly1-0000AA\",\"mac\":\"AABBCC0000AA\"}}");
        host.answer("/status", "{\"mac\":\"AABBCC0000AA\"}");
        describer = new TestSupport.DescriptionServer();
        // The description server's address list holds only this host, so the device reaches the
        // list through it.
        describer.answers.put("/describe?getAllIP=true", "[\"" + host.address() + "\"]");
        describer.answers.put("/describe?mac=AA:BB:CC:00:00:AA",
                "{\"mac\":\"AA:BB:CC:00:00:AA\",\"description\":\"Hall light\",\"input_1\":\"Door switch\",\"input_1_en\":0}");
        TestSupport.addNetwork(context, "home", TestSupport.NO_BROKER, describer.url(), "admin", "secret");
        app = TestSupport.start(context);

        TestSupport.waitFor("described row", () -> TestSupport.row(list(), "Hall light") != null);
        View row = TestSupport.row(list(), "Hall light");
        assertEquals("shelly1-0000AA [LAN]", text(row, R.id.name));
        assertEquals(app.get().getString(R.string.desc) + ": Hall light", text(row, R.id.description));
        assertEquals("Door switch", text(row, R.id.input1_label));
        // With the described input, button1's text is red.
        assertEquals(Color.RED, ((Button) row.findViewById(R.id.button1)).getCurrentTextColor());

        // The search box also matches the description, in any case.
        MenuItem searchItem = shadowOf(app.get()).getOptionsMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        // "kitchen" matches neither name nor description, so the list empties; "HALL" then brings
        // the row back.
        search.setQuery("kitchen", false);
        TestSupport.waitFor("no match", () -> list().getAdapter().getItemCount() == 0);
        search.setQuery("HALL", false);
        TestSupport.waitFor("description match", () -> list().getAdapter().getItemCount() == 1);
    }

    @Test
    public void statusPollSetsStateAndFirmwareFlagEveryTwoSeconds() throws Exception {
        DeviceHost host = host();
        host.answer("/settings", "{\"device\":{\"hostname\":\"shellyplug-s-0000BB\",\"mac\":\"AABBCC0000BB\"}}");
        host.answer("/status", "{\"mac\":\"AABBCC0000BB\",\"relays\":[{\"ison\":true,\"overpower\":false}],"
                + "\"meters\":[{\"power\":12.5,\"total\":300}],\"temperature\":41.5,\"overtemperature\":true,"
                + "\"update\":{\"has_update\":true,\"old_version\":\"20210115\"}}");
        describer = new TestSupport.DescriptionServer();
        describer.answers.put("/describe?getAllIP=true", "[\"" + host.address() + "\"]");
        TestSupport.addNetwork(context, "home", TestSupport.NO_BROKER, describer.url(), "admin", "secret");
        app = TestSupport.start(context);

        // The FW line is set at once, the relay and temperature through the message queue a tick later.
        TestSupport.waitFor("polled row", () -> {
            View r = TestSupport.row(list(), "FW: 20210115");
            return r != null && text(r, R.id.button1).equals("on");
        });
        // The row is found by its FW text, which shows old_version from the status.
        View row = TestSupport.row(list(), "FW: 20210115");
        assertEquals("shellyplug-s-0000BB [LAN]", text(row, R.id.name));
        // The IP line shows the host address and the MAC in colon form.
        assertEquals("LAN: " + host.address() + " / AA:BB:CC:00:00:BB", text(row, R.id.ip));
        assertEquals("on", text(row, R.id.button1));
        assertEquals("41.5 \u00B0C", text(row, R.id.temperature));
        // Red with overtemperature set in the status; the FW line is red with has_update true.
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.temperature)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.fw)).getCurrentTextColor());

        // Replacing the answer takes effect at the next poll; the wait below needs text and colour
        // both changed, so one half-applied poll does not pass.
        host.answer("/status", "{\"mac\":\"AABBCC0000BB\",\"relays\":[{\"ison\":false}],"
                + "\"update\":{\"has_update\":false,\"old_version\":\"20210301\"}}");
        TestSupport.waitFor("next poll", () -> {
            View r = TestSupport.row(list(), "FW: 20210301");
            return r != null && text(r, R.id.button1).equals("off")
                    && ((TextView) r.findViewById(R.id.fw)).getCurrentTextColor() == Color.BLACK;
        });
    }

    @Test
    public void cachedDevicesOfTheNetworkAreListedOnlyWithCachingOn() throws Exception {
        DeviceHost host = host();
        // A network name of its own: the app never cancels a list's cache timer, and earlier tests' lists use "home".
        TestSupport.cacheDevice("cachenet-id", "shelly1-CACHED", host.address());
        TestSupport.cacheDevice("away-id", "shelly1-AWAY", "127.0.0.1:9");
        TestSupport.addNetwork(context, "cachenet", TestSupport.NO_BROKER, "", "admin", "secret");
        app = TestSupport.start(context);
        TestSupport.waitFor("cached row", () -> TestSupport.row(list(), "LAN: " + host.address()) != null);
        assertEquals(1, list().getAdapter().getItemCount());
        TestSupport.stop(app);

        // commit writes synchronously, so the setting is stored before the activity starts again.
        context.getSharedPreferences("settings", 0).edit().putBoolean("enableCaching", false).commit();
        app = TestSupport.start(context);
        // There is no event to wait for, so the test waits 3 s of wall time: a cached row
        // appearing late would show up by then.
        long end = System.currentTimeMillis() + 3000;
        TestSupport.waitFor("past the cache timer", () -> System.currentTimeMillis() > end);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersRowsAndPullToRefreshClearsListAndAnnouncesAgain() throws Exception {
        broker = new TestSupport.Broker();
        List<String> commands = TestSupport.recorder();
        // The listener records every message on shellies/command as "topic payload".
        listener = broker.listen("shellies/command", commands);
        TestSupport.addNetwork(context, "home", broker.address(), "", "", "");
        app = TestSupport.start(context);
        // Starting with a broker makes the app publish an announce request.
        TestSupport.waitFor("announce", () -> commands.contains("shellies/command announce"));
        // Start of the 2 s window the refresh below has to wait past.
        long asked = System.currentTimeMillis();
        broker.publish("shellies/announce", "{\"id\":\"shelly1-AB12\",\"mac\":\"AABBCCDDEE01\",\"ip\":\"10.0.0.7\",\"new_fw\":false,\"fw_ver\":\"1.9\"}");
        broker.publish("shellies/announce", "{\"id\":\"shellyplug-s-CD34\",\"mac\":\"AABBCCDDEE02\",\"ip\":\"10.0.0.8\",\"new_fw\":false,\"fw_ver\":\"1.9\"}");
        TestSupport.waitFor("two rows", () -> list().getAdapter().getItemCount() == 2);

        MenuItem searchItem = shadowOf(app.get()).getOptionsMenu().findItem(R.id.action_search);
        searchItem.expandActionView(); // the tap on the search icon
        SearchView search = (SearchView) searchItem.getActionView();
        // "plug" matches only shellyplug-s-CD34; the empty query then restores both rows.
        search.setQuery("plug", false);
        TestSupport.waitFor("filtered", () -> list().getAdapter().getItemCount() == 1);
        assertTrue(TestSupport.row(list(), "shellyplug-s-CD34") != null);
        assertNull(TestSupport.row(list(), "shelly1-AB12"));
        search.setQuery("", false);
        TestSupport.waitFor("unfiltered", () -> list().getAdapter().getItemCount() == 2);

        // For example, 500 ms after asked the sleep is 1600 ms; once 2100 ms have passed it is 0.
        Thread.sleep(Math.max(0, asked + 2100 - System.currentTimeMillis())); // announces are sent at most every 2 s
        // Cleared so the wait below sees only the announce sent by the pull.
        commands.clear();
        SwipeRefreshLayout swipe = app.get().findViewById(R.id.swiperefresh);
        pull(swipe);
        TestSupport.waitFor("announce again", () -> commands.contains("shellies/command announce"));
        // No announce answers follow, so the cleared list stays at zero rows.
        TestSupport.waitFor("list cleared", () -> list().getAdapter().getItemCount() == 0);
        TestSupport.waitFor("spinner stopped", () -> !swipe.isRefreshing());
    }

    /** A drag down the list; Robolectric draws no frames, so the spinner's settle animation is ended as the platform ends it. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Touch down at y 50, then moves every 50 px from 100 to 800 and a release at 800: a drag
        // long enough to start the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 800; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue(swipe.isRefreshing());
        // View.onAnimationEnd is not public, so reflection opens it; it is called on every
        // ImageView child of the layout, where the spinner is drawn.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }
}
