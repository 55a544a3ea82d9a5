package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;

import pl.net.zentator.shellymqtt.MainActivity;

/**
 * OnClickListener subclass for triggering upgrade on End User request
 */
class UpgradeConfirmListener implements DialogInterface.OnClickListener {
    /**
     * The holder's fields are read only when OK is pressed. A holder rebound while the dialog is
     * open sends the update for the newly bound device.
     */
    final UpgradePromptListener promptListener;

    /** Construct listener subclass
     *
     * @param promptListener UpgradePromptListener object
     */
    UpgradeConfirmListener(UpgradePromptListener promptListener) {
        this.promptListener = promptListener;
    }

    /** OnClick listener
     *
     * @param dialogInterface DialogInterface instance
     * @param i indicator what button was clicked
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //user OKed FW upgrade
        String deviceId = promptListener.holder.deviceId;
        String ip = promptListener.holder.ip;
        Context context = promptListener.context;
        // All three transport flags are passed on unchanged; none is resolved here.
        Boolean mqtt = promptListener.holder.mqtt;
        Boolean lan = promptListener.holder.lan;
        Boolean cloud = promptListener.holder.cloud;

        //call update procedure
        MainActivity.startFirmwareUpdate(deviceId, ip, context, mqtt, lan, cloud, promptListener.httpLogin, promptListener.httpPassword);
    }
}
