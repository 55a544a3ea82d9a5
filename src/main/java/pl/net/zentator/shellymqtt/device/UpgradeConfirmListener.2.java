package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

/**
 * Positive button of the firmware dialog. It starts the update for the holder's current device.
 */
class UpgradeConfirmListener implements DialogInterface.OnClickListener {
    final FirmwareUpgradeListener listener;

    UpgradeConfirmListener(FirmwareUpgradeListener firmwareUpgradeListener) {
        this.listener = firmwareUpgradeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fields are read when the user confirms, not when the dialog opened. If the holder is
        // rebound in the meantime, the newly bound device is targeted.
        String upgradeDeviceId = listener.viewHolder.deviceId;
        String upgradeIpAddress = listener.viewHolder.ipAddress;
        Context context = listener.context;
        Boolean upgradeViaMqtt = listener.viewHolder.viaMqtt;
        Boolean upgradeViaLan = listener.viewHolder.viaLan;
        Boolean upgradeViaCloud = listener.viewHolder.viaCloud;

        // All three channel flags are passed on, and startFirmwareUpdate chooses among them.
        MainActivity.startFirmwareUpdate(upgradeDeviceId, upgradeIpAddress, context, upgradeViaMqtt, upgradeViaLan, upgradeViaCloud, listener.httpLogin, listener.httpPassword);
    }
}
