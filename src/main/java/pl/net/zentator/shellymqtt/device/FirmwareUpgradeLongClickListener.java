/*
 * Handles a long press on the firmware label. When the holder's hasUpdate flag is set, it shows a
 * confirmation dialog whose positive button hands off to FirmwareUpgradeConfirmListener and whose
 * cancel button only closes the dialog; otherwise the press does nothing. bind writes hasUpdate,
 * so the dialog appears only when the last bind reported new firmware.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

class FirmwareUpgradeLongClickListener implements View.OnLongClickListener {
    final DeviceViewHolder4 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FirmwareUpgradeLongClickListener(DeviceViewHolder4 holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View view) {
        if (this.holder.hasUpdate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.upgrade_fw_message));
            builder.setTitle(context.getString(R.string.upgrade_fw_title));
            builder.setPositiveButton(context.getString(R.string.upgrade_fw), new FirmwareUpgradeConfirmListener(this));
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        // Returning false reports the long press as not consumed, whether or not the dialog was
        // shown.
        return false;
    }
}
