/*
 * Positive-button handler of the light row's firmware dialog; it starts the update with the
 * LightViewHolder's current name, ip and transport flags and the credentials held by
 * UpgradeLongClickListener.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class UpgradeDialogClickListener implements DialogInterface.OnClickListener {
    final UpgradeLongClickListener  listener;

    UpgradeDialogClickListener(UpgradeLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startFirmwareUpdate(listener.holder.deviceId, listener.holder.ip, listener.context,
                listener.holder.mqtt, listener.holder.lan, listener.holder.cloud, listener.login, listener.password);
    }
}
