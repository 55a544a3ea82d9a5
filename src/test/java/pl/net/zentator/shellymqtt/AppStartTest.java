/*
 * Starts MainActivity as the launcher would and checks the first screen and the status line. It
 * then confirms the intro dialog and starts the app again to prove the confirmation was
 * remembered.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.net.zentator.shellymqtt.ui.fragments.DeviceListFragment;

/** The app starts on the device list; the intro shows once, until OK. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsDeviceListAndIntroOnlyUntilConfirmed() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof DeviceListFragment);
        TextView status = activity.findViewById(R.id.status);
        System.out.println("status line: " + status.getText());
        // Right after setup the status line must read the disconnected text.
        assertEquals(activity.getString(R.string.status_disconnected), status.getText().toString());

        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the positive button's handler finish before the preference
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences pref = activity.getSharedPreferences("MyPref", 0);
        // With a default of true, a false result can only come from the app having written the
        // flag.
        assertFalse(pref.getBoolean("introPopup", true));
        controller.pause().stop().destroy();

        // Clearing the recorded dialogs makes the next check see only what the second start shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // A null latest dialog means the second start opened no intro.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
