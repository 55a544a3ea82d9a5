/*
 * Positive-button handler of the meter firmware dialog. On click it reads the device ID, IP and
 * transport flags from the PowerMeterViewHolder, reaching it through MeterFirmwareListener. It
 * passes these, with that listener's context and HTTP credentials, to
 * MainActivity.startFirmwareUpdate.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class MeterUpgradeConfirmListener implements DialogInterface.OnClickListener {
    final MeterFirmwareListener meterFirmwareListener;

    MeterUpgradeConfirmListener(MeterFirmwareListener meterFirmwareListener) {
        this.meterFirmwareListener = meterFirmwareListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fields are read at click time, not when the dialog was built, so a holder rebound
        // meanwhile supplies its new device.
        String deviceId = meterFirmwareListener.holder.deviceId;
        String deviceIP = meterFirmwareListener.holder.ipAddress;
        Context context = meterFirmwareListener.context;
        Boolean mqttMode = meterFirmwareListener.holder.mqttMode;
        Boolean lanMode = meterFirmwareListener.holder.lanMode;
        Boolean cloudMode = meterFirmwareListener.holder.cloudMode;
        MainActivity.startFirmwareUpdate(deviceId, deviceIP, context, mqttMode, lanMode, cloudMode, meterFirmwareListener.httpLogin, meterFirmwareListener.httpPassword);
    }
}
