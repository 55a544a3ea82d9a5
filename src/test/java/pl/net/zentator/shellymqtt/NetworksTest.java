/*
 * Robolectric tests of the network settings screens, driven through SettingsSteps: adding through
 * the form, selecting by tap, editing by long press and deleting by swipe. They also cover how the
 * selection is restored when settings reopen, and how saving the form under a new or an existing
 * name maps onto stored Network rows and their ids. Networks seeded through TestSupport.addNetwork
 * get the id name plus "-id" and become the selected network. Every broker address points at a
 * free loopback port, so no MQTT connection succeeds.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.cache.Network;
import pl.net.zentator.shellymqtt.ui.fragments.NetworkAddFragment;
import pl.net.zentator.shellymqtt.ui.fragments.NetworksFragment;

/** Networks in settings; and the rules of selection restore and of renaming in the edit form. */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

    private ActivityController<MainActivity> app;
    private Context context;
    private SharedPreferences settings;
    /** A loopback broker address where nothing listens. */
    private String noBroker;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
        // The "settings" preferences hold the selected network's name under "networkName"; mode 0
        // is MODE_PRIVATE.
        settings = context.getSharedPreferences("settings", 0);
        // freePort's socket is closed when it returns, so the port is free but nothing listens on
        // it.
        noBroker = "127.0.0.1:" + TestSupport.freePort();
    }

    @After
    public void tearDown() {
        if (app != null) {
            TestSupport.stop(app);
        }
    }

    /**
     * Sets the text directly, without key events, which is enough for the form to read it on save.
     */
    private void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addSelectEditAndSwipeDeleteNetwork() throws Exception {
        // "mike" is stored and selected before the activity starts.
        TestSupport.addNetwork(context, "mike", noBroker, "", "", "");
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        activity.findViewById(R.id.fab).performClick();
        assertTrue(SettingsSteps.shown(activity) instanceof NetworkAddFragment);
        type(activity, R.id.network_name, "alpha");
        type(activity, R.id.mqtt_server, noBroker);
        type(activity, R.id.mqtt_username, "mq");
        type(activity, R.id.mqtt_password, "mqpw");
        type(activity, R.id.http_api_login, "admin");
        type(activity, R.id.http_api_password, "secret");
        activity.findViewById(R.id.add).performClick();
        // The return to the list is waited for rather than idled once, so the test does not rely
        // on when the save's transaction commits.
        TestSupport.waitFor("settings again", () -> SettingsSteps.shown(activity) instanceof NetworksFragment);

        Network alpha = SettingsSteps.network("alpha");
        assertEquals(noBroker, alpha.readMqttServer());
        assertEquals("mq", alpha.readMqttUserName());
        assertEquals("mqpw", alpha.readMqttPassword());
        assertEquals("admin", alpha.readHttpUserName());
        assertEquals("secret", alpha.readHttpPassword());
        // This id was generated by the app for the new network and is kept so that the edit below
        // can be shown to preserve it.
        String id = alpha.readNetworkID();
        assertNotNull(id);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Called only to lay the list out; an empty text matches any row, and the result is
        // unused.
        TestSupport.row(list, "");
        assertEquals("alpha", SettingsSteps.text(list.getChildAt(0), R.id.name));
        assertEquals("mike", SettingsSteps.text(list.getChildAt(1), R.id.name));
        // Adding "alpha" leaves the saved selection on "mike", even though "alpha" is listed in
        // the first row.
        assertTrue(SettingsSteps.selected(list, "mike"));
        assertFalse(SettingsSteps.selected(list, "alpha"));

        // The tap must both write the name to the preferences and move the radio check.
        SettingsSteps.tap(list, TestSupport.row(list, "alpha"));
        assertEquals("alpha", settings.getString("networkName", null));
        assertTrue(SettingsSteps.selected(list, "alpha"));
        assertFalse(SettingsSteps.selected(list, "mike"));

        // A long press opens the form filled from the stored row, with its button labelled as an
        // update.
        SettingsSteps.longPress(list, TestSupport.row(list, "alpha"));
        assertTrue(SettingsSteps.shown(activity) instanceof NetworkAddFragment);
        assertEquals("alpha", SettingsSteps.text(activity.getWindow().getDecorView(), R.id.network_name));
        assertEquals("mq", SettingsSteps.text(activity.getWindow().getDecorView(), R.id.mqtt_username));
        assertEquals("secret", SettingsSteps.text(activity.getWindow().getDecorView(), R.id.http_api_password));
        assertEquals(activity.getString(R.string.update), SettingsSteps.text(activity.getWindow().getDecorView(), R.id.add));
        // Only the server changes and the name stays, so the save is expected to update "alpha" in
        // place.
        type(activity, R.id.mqtt_server, "127.0.0.1:1");
        activity.findViewById(R.id.add).performClick();
        assertTrue(SettingsSteps.shown(activity) instanceof NetworksFragment);
        assertEquals("127.0.0.1:1", SettingsSteps.network("alpha").readMqttServer());
        assertEquals(id, SettingsSteps.network("alpha").readNetworkID());
        // Two rows, not three, proves the edit updated the row instead of inserting another.
        assertEquals(2, TestSupport.realm().where(Network.class).findAll().size());

        // Fetched again because the list fragment was replaced while the form was shown.
        list = activity.findViewById(R.id.recyclerView);
        // The swipe must remove both the row and the stored network, and must leave "mike"
        // untouched in both places.
        SettingsSteps.swipe(list, TestSupport.row(list, "alpha"));
        assertNull(TestSupport.row(list, "alpha"));
        assertNull(SettingsSteps.network("alpha"));
        assertNotNull(TestSupport.row(list, "mike"));
        assertNotNull(SettingsSteps.network("mike"));
    }

    @Test
    public void savedSelectionMissingSelectsFirstAndEmptyListSelectsNothing() {
        // No networks are stored yet: the list must be empty and no selection may be written.
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertNull(TestSupport.row(list, ""));
        assertFalse(settings.contains("networkName"));

        // Leaving settings makes the next openSettings build the list again from the stored rows.
        activity.onBackPressed();
        TestSupport.addNetwork(context, "bravo", noBroker, "", "", "");
        TestSupport.addNetwork(context, "alpha", noBroker, "", "", "");
        // The saved name matches no network. commit writes synchronously, so the reopened list
        // reads it.
        settings.edit().putString("networkName", "gone").commit();
        SettingsSteps.openSettings(activity);
        list = activity.findViewById(R.id.recyclerView);
        // "alpha" is expected in the first row although it was stored after "bravo", so it is
        // selected and written back in place of "gone".
        assertTrue(SettingsSteps.selected(list, "alpha"));
        assertFalse(SettingsSteps.selected(list, "bravo"));
        assertEquals("alpha", settings.getString("networkName", null));
    }

    @Test
    public void renamingInTheEditFormAddsANewNetwork() {
        TestSupport.addNetwork(context, "alpha", noBroker, "", "", "");
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SettingsSteps.longPress(list, TestSupport.row(list, "alpha"));
        type(activity, R.id.network_name, "delta");
        type(activity, R.id.mqtt_server, "127.0.0.1:1");
        activity.findViewById(R.id.add).performClick();
        TestSupport.waitFor("settings again", () -> SettingsSteps.shown(activity) instanceof NetworksFragment);

        assertEquals(noBroker, SettingsSteps.network("alpha").readMqttServer());
        assertEquals("alpha-id", SettingsSteps.network("alpha").readNetworkID());
        Network delta = SettingsSteps.network("delta");
        assertEquals("127.0.0.1:1", delta.readMqttServer());
        assertNotNull(delta.readNetworkID());
        assertNotEquals("alpha-id", delta.readNetworkID());
        list = activity.findViewById(R.id.recyclerView);
        assertNotNull(TestSupport.row(list, "alpha"));
        assertNotNull(TestSupport.row(list, "delta"));
    }

    @Test
    public void savingTheEmptyFormUnderAStoredNameKeepsThatNetworksId() {
        TestSupport.addNetwork(context, "alpha", noBroker, "", "", "");
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        activity.findViewById(R.id.fab).performClick();
        assertTrue(SettingsSteps.shown(activity) instanceof NetworkAddFragment);
        type(activity, R.id.network_name, "alpha");
        type(activity, R.id.mqtt_server, "127.0.0.1:1");
        activity.findViewById(R.id.add).performClick();
        TestSupport.waitFor("settings again", () -> SettingsSteps.shown(activity) instanceof NetworksFragment);

        assertEquals(1, TestSupport.realm().where(Network.class).findAll().size());
        assertEquals("127.0.0.1:1", SettingsSteps.network("alpha").readMqttServer());
        assertEquals("alpha-id", SettingsSteps.network("alpha").readNetworkID());
    }
}
