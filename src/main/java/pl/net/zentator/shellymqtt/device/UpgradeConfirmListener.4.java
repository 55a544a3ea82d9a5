package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

/**
 * This starts the firmware update for the device the holder is bound to when the user confirms.
 */
class UpgradeConfirmListener implements DialogInterface.OnClickListener {

    final FirmwareUpgradeListener firmwareUpgradeListener;

    UpgradeConfirmListener(FirmwareUpgradeListener listener) {
        this.firmwareUpgradeListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Holder fields are read at confirm time, not when the dialog opened, so a rebind in
        // between changes the target.
        String deviceId = this.firmwareUpgradeListener.holder.deviceId;
        String ip = this.firmwareUpgradeListener.holder.ipAddress;
        FirmwareUpgradeListener listener = this.firmwareUpgradeListener;
        Context context = listener.context;
        Boolean viaMqtt = listener.holder.viaMqtt;
        Boolean viaLan = listener.holder.viaLan;
        Boolean viaCloud = listener.holder.viaCloud;
        FirmwareUpgradeListener upgrade = this.firmwareUpgradeListener;
        MainActivity.startFirmwareUpdate(deviceId, ip, context, viaMqtt, viaLan, viaCloud, upgrade.login, upgrade.password);
    }
}
