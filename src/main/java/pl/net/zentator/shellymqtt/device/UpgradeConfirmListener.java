/*
 * Positive-button handler of the relay firmware dialog. On click it reads the device ID, IP and
 * transport flags from the RelayViewHolder, reaching it through FirmwareUpgradeListener. It passes
 * these, with that listener's context and HTTP credentials, to MainActivity.startFirmwareUpdate.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class UpgradeConfirmListener implements DialogInterface.OnClickListener {
    final FirmwareUpgradeListener firmwareListener;

    UpgradeConfirmListener(FirmwareUpgradeListener firmwareListener) {
        this.firmwareListener = firmwareListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fields are read at click time, so they describe the device the holder is bound to at
        // that moment.
        String deviceId = firmwareListener.holder.deviceId;
        String deviceIP = firmwareListener.holder.ipAddress;
        Context context = firmwareListener.context;
        Boolean mqttMode = firmwareListener.holder.mqttMode;
        Boolean lanMode = firmwareListener.holder.lanMode;
        Boolean cloudMode = firmwareListener.holder.cloudMode;
        MainActivity.startFirmwareUpdate(deviceId, deviceIP, context, mqttMode, lanMode, cloudMode, firmwareListener.httpLogin, firmwareListener.httpPassword);
    }
}
