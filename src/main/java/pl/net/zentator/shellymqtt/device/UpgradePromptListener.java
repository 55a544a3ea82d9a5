package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;

/**
 * OnLongClickListener subclass for showing upgrade prompt
 * and triggering upgrade on End User request
 */
class UpgradePromptListener implements View.OnLongClickListener {
    /**
     * The holder is kept by reference, so the prompt and the confirm step see its state at click
     * time rather than at construction.
     */
    final SingleRelayViewHolder holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    /** Construct listener subclass
     *
     * @param holder SingleRelayViewHolder instance
     * @param context Android Context
     * @param httpLogin HTTP login
     * @param httpPassword HTTP password
     */
    UpgradePromptListener(SingleRelayViewHolder holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    /** OnLongClick listener
     *
     * @param view View object
     * @return false
     */
    @Override
    public boolean onLongClick(View view) {
        // Without the update flag from the last bind, the long press does nothing.
        if (holder.updateAvailable) { //prompt for FW update confirmation
            //build prompt
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.upgrade_fw_message));
            builder.setTitle(context.getString(R.string.upgrade_fw_title));

            //OK button
            builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));

            //cancel button
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                // Empty handler: an AlertDialog closes on its own when one of its buttons is
                // pressed.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //do nothing
                }
            });

            //show dialog prompt
            builder.create().show();
        }

        // Always false, so the long press is never reported as consumed.
        return false;
    }

    /**
     * OnClickListener subclass for triggering upgrade on End User request
     */
    static class UpgradeConfirmListener implements DialogInterface.OnClickListener {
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
}
