/*
 * Handles a long press on a device's firmware text by asking the user to confirm an upgrade. The
 * dialog appears only when the bound holder reports that new firmware is available. On
 * confirmation, the nested listener reads the holder's current id, address and mode flags and
 * passes them to MainActivity.startFirmwareUpdate along with the stored HTTP login and password.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;

// Open a dialog box to confirm a firmware upgrade
class FwUpgradeListener implements View.OnLongClickListener {

    /**
     * Kept as a reference rather than copied values, so the upgrade uses whatever device the
     * holder shows when the user confirms.
     */
    final DeviceDetailViewHolder holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FwUpgradeListener(DeviceDetailViewHolder holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View view) {
        // When no update is available, a long press does nothing.
        if (holder.firmwareUpdateAvailable) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.upgrade_fw_message));
            builder.setTitle(context.getString(R.string.upgrade_fw_title));
            builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
            // The cancel button has an empty handler; the dialog simply closes when it is pressed.
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        return false;
    }

    // Confirm a firmware upgrade.
    static class UpgradeConfirmListener implements android.content.DialogInterface.OnClickListener {

        final FwUpgradeListener fwUpgradeListener;

        UpgradeConfirmListener(FwUpgradeListener fwUpgradeListener) {
            this.fwUpgradeListener = fwUpgradeListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            // All values are read at the moment the button is pressed, not when the dialog opened.
            String deviceId = fwUpgradeListener.holder.deviceId;
            String ip = fwUpgradeListener.holder.ip;
            Context context = fwUpgradeListener.context;
            Boolean mqttMode = fwUpgradeListener.holder.mqttMode;
            Boolean lanMode = fwUpgradeListener.holder.lanMode;
            Boolean cloudMode = fwUpgradeListener.holder.cloudMode;
            String httpLogin = fwUpgradeListener.httpLogin;
            String httpPassword = fwUpgradeListener.httpPassword;
            MainActivity.startFirmwareUpdate(deviceId,
                        ip, context, mqttMode, lanMode, cloudMode, httpLogin, httpPassword);
        }
    }
}
