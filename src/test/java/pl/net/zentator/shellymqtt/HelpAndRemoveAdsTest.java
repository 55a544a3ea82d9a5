/*
 * Opens the settings screen before each test and picks one of its menu entries by index: entry 2
 * must show the help page loaded from the app's assets, and entry 3 the remove-ads screen. With no
 * store available, that screen reports billing unavailable. A long press on its button opens the
 * store's subscriptions page, and a plain click starts nothing, leaves no active purchase and
 * returns to the networks list.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.net.zentator.shellymqtt.ui.fragments.HelpFragment;
import pl.net.zentator.shellymqtt.ui.fragments.NetworksFragment;
import pl.net.zentator.shellymqtt.ui.fragments.RemoveAdsFragment;

/** The help page, and the remove-ads screen with no store (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndRemoveAdsTest {

    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        app = TestSupport.start(RuntimeEnvironment.getApplication());
        // Each test starts from the settings screen, so menuEntry indexes its entries.
        SettingsSteps.openSettings(app.get());
    }

    @After
    public void tearDown() {
        TestSupport.stop(app);
    }

    @Test
    public void helpShowsTheAboutPageFromTheAssets() throws Exception {
        MainActivity activity = app.get();
        SettingsSteps.menuEntry(activity, 2);
        assertTrue(SettingsSteps.shown(activity) instanceof HelpFragment);
        WebView web = activity.findViewById(R.id.webView);
        // The WebView loads the English about page from the assets, and the file must exist and
        // hold at least one byte.
        assertEquals("file:///android_asset/about_en.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("about_en.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void removeAdsWithoutStoreStaysUnpaid() {
        MainActivity activity = app.get();
        SettingsSteps.menuEntry(activity, 3);
        assertTrue(SettingsSteps.shown(activity) instanceof RemoveAdsFragment);
        // Without a store the status line reports billing unavailable and the button keeps its
        // remove-ads text.
        assertEquals(activity.getString(R.string.billing_unavailable), SettingsSteps.text(activity.getWindow().getDecorView(), R.id.subscriptionStatus));
        assertEquals(activity.getString(R.string.remove_ads), SettingsSteps.text(activity.getWindow().getDecorView(), R.id.removeAds));

        // The long press starts a VIEW intent at the store's subscriptions page.
        activity.findViewById(R.id.removeAds).performLongClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://play.google.com/store/account/subscriptions?"));

        // A plain click starts no activity, leaves hasActivePurchase false and goes back to
        // NetworksFragment.
        activity.findViewById(R.id.removeAds).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.hasActivePurchase());
        assertTrue(SettingsSteps.shown(activity) instanceof NetworksFragment);
    }
}
