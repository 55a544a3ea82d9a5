/*
 * Drives the auto-switch setting end to end. Two networks are saved, one backed by a live test
 * broker and one by a port with nothing listening, and the switch is turned on from the settings
 * menu. The location rationale is accepted and the permission granted. A faked Wi-Fi connection
 * named after the live network must then make the app connect there.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** With auto-switch on, the network named as the Wi-Fi SSID is used instead of the saved one. */
@RunWith(RobolectricTestRunner.class)
public class AutoSwitchTest {

    private TestSupport.Broker broker;
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        broker = new TestSupport.Broker();
    }

    /**
     * The app is stopped before the broker closes, and only if the test got as far as starting it.
     */
    @After
    public void tearDown() throws Exception {
        if (app != null) {
            TestSupport.stop(app);
        }
        broker.close();
    }

    @Test
    public void switchAsksForLocationThenWifiNameSelectsNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.addNetwork(context, "office", broker.address(), "", "", "");
        // A free port gives an address where no broker answers, so a connection can only succeed
        // through the office network.
        TestSupport.addNetwork(context, "home", "127.0.0.1:" + TestSupport.freePort(), "", "", "");
        app = TestSupport.start(context);
        MainActivity activity = app.get();
        SettingsSteps.openSettings(activity);
        SettingsSteps.menuEntry(activity, 0);
        assertTrue(context.getSharedPreferences("settings", 0).getBoolean("autoSwitchNetworks", false));
        RecyclerView menu = activity.findViewById(R.id.recyclerView_menu);
        TestSupport.row(menu, "");
        // Once the menu is rebound, the switch in the first settings row must show the new state.
        assertTrue(((SwitchCompat) menu.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.entry_switch)).isChecked());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.localisationDesc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Accepting the rationale dialog must lead to a request for exactly one permission, fine
        // location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("office");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        // Android reports the SSID wrapped in double quotes, so the app has to match the bare name
        // office against the quoted value.
        assertEquals("\"office\"", wifi.getSSID());
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Back leaves the settings screen before the test waits on the main screen's status line.
        activity.onBackPressed();
        TextView status = activity.findViewById(R.id.status);
        TestSupport.waitFor("connected to the office broker", () ->
                status.getText().toString().equals(activity.getString(R.string.connected_to) + " tcp://" + broker.address()));
        // The saved network name still reads home, so switching by SSID picks the broker without
        // overwriting the stored choice.
        assertEquals("home", context.getSharedPreferences("settings", 0).getString("networkName", null));
    }
}
