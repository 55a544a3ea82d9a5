/*
 * Starts the firmware update when the upgrade dialog's positive button is pressed. It passes
 * MainActivity.startFirmwareUpdate the holder's deviceId, IP and transport flags, together with
 * the credentials kept by the UpgradeClickListener that created it. All of these are read at click
 * time.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class UpgradeDialogListener implements DialogInterface.OnClickListener {
    final UpgradeClickListener listener;

    UpgradeDialogListener(UpgradeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startFirmwareUpdate(listener.holder.deviceId,
                listener.holder.ipAddress,
                listener.context,
                listener.holder.mqtt,
                listener.holder.lan,
                listener.holder.cloud,
                listener.httpLogin,
                listener.httpPassword);
    }
}
