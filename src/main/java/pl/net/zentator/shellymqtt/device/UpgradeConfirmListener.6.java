package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

// Confirm a firmware upgrade.
class UpgradeConfirmListener implements android.content.DialogInterface.OnClickListener {

    final FwUpgradeListener fwUpgradeListener;

    UpgradeConfirmListener(FwUpgradeListener fwUpgradeListener) {
        this.fwUpgradeListener = fwUpgradeListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Values are read at confirm time. They belong to whichever device the holder was bound to
        // last, even if it was rebound while the dialog was open.
        String deviceId = fwUpgradeListener.holder.deviceId;
        String ip = fwUpgradeListener.holder.ip;
        Context context = fwUpgradeListener.context;
        Boolean mqttMode = fwUpgradeListener.holder.mqttMode;
        Boolean lanMode = fwUpgradeListener.holder.lanMode;
        Boolean cloudMode = fwUpgradeListener.holder.cloudMode;
        String httpLogin = fwUpgradeListener.httpLogin;
        String httpPassword = fwUpgradeListener.httpPassword;
        // All three mode flags are passed on unchanged, and startFirmwareUpdate chooses the
        // transport.
        MainActivity.startFirmwareUpdate(deviceId,
                    ip, context, mqttMode, lanMode, cloudMode, httpLogin, httpPassword);
    }
}
