/*
 * Long-press handler for a relay row's firmware label. When the bound RelayViewHolder reports
 * newer firmware, it shows a confirmation dialog. The dialog's positive button hands this listener
 * to UpgradeConfirmListener, which reads the holder and the stored HTTP credentials to start the
 * update. Cancel only closes the dialog.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

class FirmwareUpgradeListener implements View.OnLongClickListener {

    final RelayViewHolder holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FirmwareUpgradeListener(RelayViewHolder holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View v) {
        // The flag is read at press time, so it reflects the holder's latest bind.
        if(holder.fwUpdateAvailable) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
            dialog_builder.setMessage(context.getString(R.string.upgrade_fw_message));
            dialog_builder.setTitle(context.getString(R.string.upgrade_fw_title));
            dialog_builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(FirmwareUpgradeListener.this));
            dialog_builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = dialog_builder.create();
            dialog.show();
        }
        // Returning false leaves the long press unconsumed for other handlers.
        return false;
    }
}
