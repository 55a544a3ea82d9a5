package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class UpgradeClickListener implements DialogInterface.OnClickListener {
    final UpgradeLongClickListener l;

    UpgradeClickListener(UpgradeLongClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String deviceId = l.holder.deviceId;
        String ipAddress = l.holder.ipAddress;
        Context context = l.context;
        // Reads the holder at confirmation time, so a row rebound while the dialog was open
        // updates the newly bound device.
        MainActivity.startFirmwareUpdate(deviceId, ipAddress, context,
                l.holder.mqttMode, l.holder.lanMode, l.holder.cloudMode, l.httpLogin, l.httpPassword);
    }
}
