/*
 * Positive-button handler of the battery row's firmware dialog: it starts the update with the
 * holder's device name, ip and transport flags as they are at click time, plus the credentials
 * kept by the long-click listener.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    final UpdateLongClickListener listener;

    UpdateDialogClickListener(UpdateLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startFirmwareUpdate(listener.holder.deviceId, listener.holder.ip, listener.context, listener.holder.mqtt, listener.holder.lan, listener.holder.cloud, listener.login, listener.password);
    }
}
