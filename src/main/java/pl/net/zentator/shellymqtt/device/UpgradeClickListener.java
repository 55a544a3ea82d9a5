/*
 * Offers a firmware upgrade when the firmware text is long-pressed. onLongClick checks the
 * holder's updateAvailable flag, which bindDevice sets from the device. Only when the flag is set
 * does it show a confirmation dialog. That dialog's positive button goes to an
 * UpgradeDialogListener built around this listener, and its cancel button does nothing.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

class UpgradeClickListener implements View.OnLongClickListener {
    final DeviceViewHolder2 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    UpgradeClickListener(DeviceViewHolder2 holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View view) {
        // The flag is read at press time, so it reflects the holder's most recent bind. Without it
        // the long press does nothing.
        if (holder.updateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.upgrade_fw_message));
            builder.setTitle(context.getString(R.string.upgrade_fw_title));
            builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeDialogListener(this));
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
        // Returns false in both cases, so the long click is reported as not consumed.
        return false;
    }
}
