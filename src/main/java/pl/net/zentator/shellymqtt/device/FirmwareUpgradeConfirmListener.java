/*
 * Runs when the firmware upgrade dialog's positive button is pressed. It reads the device id, IP
 * address and transport flags from the holder at that moment and hands them, with the stored
 * context and credentials, to MainActivity.startFirmwareUpdate. Because the values are read on
 * click rather than when the dialog was built, a holder rebound in between supplies its newer
 * device's data.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class FirmwareUpgradeConfirmListener implements DialogInterface.OnClickListener {
    final FirmwareUpgradeLongClickListener longClickListener;

    FirmwareUpgradeConfirmListener(FirmwareUpgradeLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String deviceId = this.longClickListener.holder.deviceId;
        String ipAddress = this.longClickListener.holder.ipAddress;
        Context context = this.longClickListener.context;
        Boolean isMqttDevice = this.longClickListener.holder.isMqttDevice;
        Boolean isLanDevice = this.longClickListener.holder.isLanDevice;
        Boolean isCloudDevice = this.longClickListener.holder.isCloudDevice;
        MainActivity.startFirmwareUpdate(deviceId, ipAddress, context, isMqttDevice, isLanDevice, isCloudDevice, this.longClickListener.httpLogin, this.longClickListener.httpPassword);
    }
}
