package pl.net.zentator.shellymqtt.device;

import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

/**
 * Reads deviceId, ip and the mode flags from the holder when confirmed, not when the dialog
 * opened. A rebind in between therefore uses the newer values.
 */
class UpgradeConfirmListener implements DialogInterface.OnClickListener {
    final FirmwareUpgradeListener firmwareUpgradeListener;

    UpgradeConfirmListener(FirmwareUpgradeListener firmwareUpgradeListener) {
        this.firmwareUpgradeListener = firmwareUpgradeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startFirmwareUpdate(
                firmwareUpgradeListener.bulbViewHolder.deviceId,
                firmwareUpgradeListener.bulbViewHolder.ip,
                firmwareUpgradeListener.context,
                firmwareUpgradeListener.bulbViewHolder.mqttMode,
                firmwareUpgradeListener.bulbViewHolder.lanMode,
                firmwareUpgradeListener.bulbViewHolder.cloudMode,
                firmwareUpgradeListener.httpLogin,
                firmwareUpgradeListener.httpPassword);
    }
}
