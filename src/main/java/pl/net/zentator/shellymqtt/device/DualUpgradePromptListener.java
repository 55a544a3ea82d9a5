package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * OnLongClickListener subclass for showing upgrade prompt
 * and triggering upgrade on End User request
 */
class DualUpgradePromptListener implements View.OnLongClickListener {
    /**
     * The holder is kept by reference, so the prompt and the confirm step see its state at click
     * time rather than at construction.
     */
    final DualRelayViewHolder holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    /** Construct listener subclass
     *
     * @param holder DualRelayViewHolder instance
     * @param context Android Context
     * @param httpLogin HTTP login
     * @param httpPassword HTTP password
     */
    DualUpgradePromptListener(DualRelayViewHolder holder, Context context, String httpLogin, String httpPassword) {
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
        //FW update is available
        if (holder.updateAvailable) { //prompt for FW update confirmation
            //build prompt
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.upgrade_fw_message));
            builder.setTitle(context.getString(R.string.upgrade_fw_title));

            //OK button
            builder.setPositiveButton(context.getString(R.string.upgrade_fw), new DualUpgradeConfirmListener(this));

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
}
