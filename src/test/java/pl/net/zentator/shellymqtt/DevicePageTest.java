/*
 * Announces one device whose HTTP host expects the password secret, while the app's network is
 * given a wrong one. It then follows both long-press paths of the device's row. The icon opens the
 * device address in a browser. The name opens a status page that must fall back to a login form
 * after the 401, show the pretty-printed status JSON once the right password is entered, and
 * reload it from the menu.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import devicehost.DeviceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

/** The device page behind a long press on a row's name, and the device's web page behind its icon. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {

    private DeviceRowSteps.Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceRowSteps.Rig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void statusPageAsksForLoginAfter401ThenShowsAndRefreshesJson() throws Exception {
        String first = "{\"mac\":\"AABBCC0000D1\",\"relays\":[{\"ison\":true}],\"uptime\":10}";
        String second = "{\"mac\":\"AABBCC0000D1\",\"relays\":[{\"ison\":false}],\"uptime\":12}";
        // The page is expected to show the status re-indented with four spaces, as
        // JSONObject.toString(4) produces, so the text is compared in that form.
        String firstPage = new JSONObject(first).toString(4);
        String secondPage = new JSONObject(second).toString(4);
        DeviceHost host = rig.host("shelly1-D1", "AABBCC0000D1", first);
        MainActivity activity = rig.start("wrong");
        rig.announce("shelly1-D1", "AABBCC0000D1", host.address(), false);

        rig.row("shelly1-D1 [MQTT]").findViewById(R.id.icon).performLongClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://" + host.address(), browse.getDataString());

        rig.row("shelly1-D1").findViewById(R.id.name).performLongClick();
        TestSupport.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof LoginFragment);
        View page = shown.requireView();
        View form = page.findViewById(R.id.login_layout);
        TextView response = page.findViewById(R.id.response);
        TestSupport.waitFor("login form after 401", () -> form.getVisibility() == View.VISIBLE);
        assertEquals("", response.getText().toString());
        // Before any login, the form comes prefilled with the network's user name admin and the
        // response area stays blank.
        assertEquals("admin", ((EditText) page.findViewById(R.id.login)).getText().toString());

        ((EditText) page.findViewById(R.id.password)).setText("secret");
        page.findViewById(R.id.log_in).performClick();
        TestSupport.waitFor("status JSON", () -> response.getText().toString().equals(firstPage));
        assertEquals(View.GONE, form.getVisibility());

        // Changing the host's /status answer before the refresh means the last wait passes only if
        // a new request was sent.
        host.answer("/status", second);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor("refreshed JSON", () -> response.getText().toString().equals(secondPage));
    }
}
