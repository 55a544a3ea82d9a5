package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * Long-press handler on the firmware line. It offers an upgrade only when the last bind reported
 * new firmware.
 */
class FirmwareUpgradeListener implements View.OnLongClickListener {
    final DeviceViewHolder viewHolder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FirmwareUpgradeListener(DeviceViewHolder devieceViewHolder, Context context, String httpLogin, String httpPassword) {
        this.viewHolder = devieceViewHolder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View v) {
        // Read at press time, so it follows the device currently bound to the holder.
        if (viewHolder.fwUpdateAvailable) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(context.getString(R.string.upgrade_fw_message));
            dialog.setTitle(context.getString(R.string.upgrade_fw_title));
            dialog.setPositiveButton(
                    context.getString(R.string.upgrade_fw),
                    new UpgradeConfirmListener(this)
            );
            // The button only closes the dialog. Nothing is sent.
            dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog upgradeFwDialog = dialog.create();
            upgradeFwDialog.show();
        }

        // The long press is left unconsumed whether or not the dialog opens.
        return false;
    }
}
