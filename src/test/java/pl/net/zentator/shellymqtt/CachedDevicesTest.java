/*
 * Seeds Realm with three cached devices and opens the cached-devices screen from settings. It
 * checks how rows resolve network names, how the toolbar search filters them, that a swipe removes
 * only the stored device of the matching network, and that the caching switch writes its
 * preference both ways. Both saved networks point at a port with no broker, so nothing from the
 * network interferes with the cached data.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.cache.CachedDevices;
import pl.net.zentator.shellymqtt.ui.fragments.CachedDevicesFragment;

/** The cached devices screen; a swipe deletes only that network's device when names repeat. */
@RunWith(RobolectricTestRunner.class)
public class CachedDevicesTest {

    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @After
    public void tearDown() {
        if (app != null) {
            TestSupport.stop(app);
        }
    }

    /**
     * Writes one CachedDevices object in its own transaction, so each call is committed before the
     * app starts and reads the cache.
     */
    private static void cache(String networkId, String name, String ip, String mac) {
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        CachedDevices device = realm.createObject(CachedDevices.class);
        device.setNetworkID(networkId);
        device.setName(name);
        device.setIp(ip);
        device.setMac(mac);
        realm.commitTransaction();
    }

    /**
     * Depth-first search of the view tree that returns the first Toolbar it meets, or null when
     * there is none. It lets the test reach the toolbar holding the search item through the window
     * instead of by id.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsSearchesSwipeDeletesAndSwitchesCaching() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String noBroker = "127.0.0.1:" + TestSupport.freePort();
        TestSupport.addNetwork(context, "home", noBroker, "", "", "");
        TestSupport.addNetwork(context, "office", noBroker, "", "", "");
        // No network selected at start, so the device list loads none of these (their IPs are only data).
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        settings.edit().remove("networkName").commit();
        // Two devices share the name shelly1-AA but belong to different network ids; the third
        // uses an id that no saved network carries.
        cache("home-id", "shelly1-AA", "10.0.0.7", "AA11");
        cache("office-id", "shelly1-AA", "10.0.0.8", "BB22");
        cache("gone-id", "shellyplug-CC", "10.0.0.9", "CC33");
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        SettingsSteps.menuEntry(activity, 1);
        assertTrue(SettingsSteps.shown(activity) instanceof CachedDevicesFragment);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The assertions expect the network ids written above to resolve to the names given to
        // addNetwork, and an id matching no network to leave the name blank.
        assertEquals("home", SettingsSteps.text(TestSupport.row(list, "10.0.0.7"), R.id.network_name));
        assertEquals("office", SettingsSteps.text(TestSupport.row(list, "10.0.0.8"), R.id.network_name));
        assertEquals("", SettingsSteps.text(TestSupport.row(list, "shellyplug-CC"), R.id.network_name));
        assertEquals("AA11", SettingsSteps.text(TestSupport.row(list, "10.0.0.7"), R.id.mac));

        // The search item is waited for because the toolbar menu may not hold it yet when the
        // fragment first shows.
        TestSupport.waitFor("search in the menu", () -> toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.action_search) != null);
        android.view.MenuItem search = toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("office", false);
        // Querying office hides the home row even though its device has the same name, so the
        // match comes from the network column, not the device name.
        TestSupport.waitFor("filtered", () -> TestSupport.row(list, "10.0.0.7") == null);
        assertNull(TestSupport.row(list, "shellyplug-CC"));
        SettingsSteps.swipe(list, TestSupport.row(list, "10.0.0.8"));
        assertNull(TestSupport.row(list, "10.0.0.8"));
        ((SearchView) search.getActionView()).setQuery("", false);
        TestSupport.waitFor("unfiltered", () -> TestSupport.row(list, "10.0.0.7") != null);
        assertNotNull(TestSupport.row(list, "shellyplug-CC"));
        assertNull(TestSupport.row(list, "10.0.0.8"));
        // Realm must still hold exactly one shelly1-AA, the home one, which proves the swipe
        // deleted by network and not by name alone.
        List<CachedDevices> stored = TestSupport.realm().where(CachedDevices.class).equalTo("name", "shelly1-AA").findAll();
        assertEquals(1, stored.size());
        assertEquals("home-id", stored.get(0).getNetworkID());

        CompoundButton caching = activity.findViewById(R.id.enableCaching);
        assertTrue(caching.isChecked());
        caching.performClick();
        // The opposite default in each read makes the assertion fail unless the click actually
        // stored the value.
        assertFalse(settings.getBoolean("enableCaching", true));
        caching.performClick();
        assertTrue(settings.getBoolean("enableCaching", false));
    }
}
