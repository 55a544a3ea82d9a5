package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * Long press on the firmware label. It asks for confirmation only when the bound device reports
 * new firmware.
 */
class UpgradeClickListener implements View.OnLongClickListener {

    /**
     * Kept as a reference, not copied, so the holder's fields are read at press time.
     */
    final DeviceViewHolder6 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    UpgradeClickListener(DeviceViewHolder6 holder, Context context, String httpLogin, String httpPassword){
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View v) {
        // Without an update flag, the press does nothing and is left unconsumed.
        if (holder.updateAvailable) {
            AlertDialog.Builder p=new AlertDialog.Builder(context);
            p.setMessage(context.getString(R.string.upgrade_fw_message));
            p.setTitle(context.getString(R.string.upgrade_fw_title));
            p.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeDialogListener(this));
            p.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog.
                    return;
                }
            });
            p.create().show();
        }
        return false;
    }
}
