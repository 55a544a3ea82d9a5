/*
 * Exercises the firmware update path on both kinds of rows. confirmUpgrade long-presses a row's FW
 * line, requires a dialog and confirms it. The MQTT test announces every device type and expects
 * one update_fw publish per confirmed row, in order. The LAN test expects an /ota?update=1 request
 * while the status flags an update, and no dialog once a later status clears the flag.
 */
package pl.net.zentator.shellymqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import devicehost.DeviceHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.net.zentator.shellymqtt.device.DeviceItemViewHolder;

/** A long press on the firmware line of a flagged device asks, and the confirmation starts the update. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    private DeviceRowSteps.Rig rig;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceRowSteps.Rig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    /** Long press on the FW line, then the dialog's positive button; fails when no dialog opened. */
    private static void confirmUpgrade(TextView fw) {
        // Cleared first so getLatestDialog cannot return a dialog from an earlier row.
        ShadowDialog.reset();
        fw.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("upgrade dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work run before the dialog is checked as dismissed.
        TestSupport.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void everyHolderPublishesUpdateForAFlaggedMqttDevice() throws Exception {
        rig.start("secret");
        // Announced with true; every row checked below must then show a red FW line.
        DeviceRowSteps.announceAll(rig, true);
        rig.broker.publish("shellies/shellyswitch25-07/roller/0", "stop");
        // Waits for the roller row's state text, as in DeviceRowsTest, before the rows are
        // inspected.
        rig.row("Current state: stop");
        List<String> expected = new ArrayList<>();
        for (Object[] d : DeviceRowSteps.DEVICES) {
            // Rows with this holder class are left out of both the long presses and the expected
            // list.
            if (d[1] != DeviceItemViewHolder.class) {
                TextView fw = TestSupport.row(rig.list(), (String) d[0]).findViewById(R.id.fw);
                assertEquals((String) d[0], Color.RED, fw.getCurrentTextColor());
                confirmUpgrade(fw);
                expected.add("shellies/" + d[0] + "/command update_fw");
            }
        }
        TestSupport.waitFor("update commands", () -> rig.commands().size() >= expected.size());
        assertEquals(expected, rig.commands());
    }

    @Test
    public void lanDeviceGetsOtaWhileFlaggedAndNoDialogOnceTheFlagClears() throws Exception {
        // The %s is filled with true or false, so the two answers differ only in has_update.
        String status = "{\"mac\":\"AABBCC0000C1\",\"update\":{\"has_update\":%s,\"old_version\":\"1.5\"}}";
        DeviceHost host = rig.host("shelly1pm-U1", "AABBCC0000C1", String.format(status, true));
        rig.start("secret");
        TestSupport.waitFor("flagged", () -> fw("shelly1pm-U1 [LAN]").getCurrentTextColor() == Color.RED);
        assertEquals("FW: 1.5", fw("shelly1pm-U1").getText().toString());
        confirmUpgrade(fw("shelly1pm-U1"));
        TestSupport.waitFor("OTA request", () -> host.requests().contains("/ota?update=1"));

        // The next poll picks up the cleared flag; the wait needs the FW line back to black before
        // the final long press.
        host.answer("/status", String.format(status, false));
        TestSupport.waitFor("flag cleared", () -> fw("shelly1pm-U1").getCurrentTextColor() == Color.BLACK);
        ShadowDialog.reset();
        fw("shelly1pm-U1").performLongClick();
        // With the flag cleared the long press opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private TextView fw(String row) {
        return rig.row(row).findViewById(R.id.fw);
    }
}
