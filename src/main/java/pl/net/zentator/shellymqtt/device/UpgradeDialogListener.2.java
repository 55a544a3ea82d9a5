package pl.net.zentator.shellymqtt.device;

import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

/**
 * Confirm button of the upgrade dialog, which starts the firmware update.
 */
class UpgradeDialogListener implements DialogInterface.OnClickListener {

    final UpgradeClickListener clickListener;

    UpgradeDialogListener(UpgradeClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        // Device id, IP and transport flags are read when the button is pressed. If the row was
        // rebound meanwhile, they belong to the new device.
        MainActivity.startFirmwareUpdate(clickListener.holder.deviceId, clickListener.holder.ip, clickListener.context, clickListener.holder.mqtt, clickListener.holder.lan, clickListener.holder.cloud, clickListener.httpLogin, clickListener.httpPassword);
    }
}
