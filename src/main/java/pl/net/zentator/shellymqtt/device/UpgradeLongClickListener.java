/*
 * Offers a firmware update when a light row's firmware label is long-pressed, but only while bind
 * has set the holder's updateAvailable flag. The confirm dialog's positive button passes this
 * listener to UpgradeDialogClickListener, which reads its holder, context and credentials. The
 * cancel button only closes the dialog.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import pl.net.zentator.shellymqtt.R;

class UpgradeLongClickListener implements View.OnLongClickListener {
    final LightViewHolder holder;
    final Context context;
    final String login;
    final String password;

    UpgradeLongClickListener(LightViewHolder holder, Context context, String login, String password) {
        this.holder = holder;
        this.context = context;
        this.login = login;
        this.password = password;
    }

    @Override
    public boolean onLongClick(View view) {
        if (holder.updateAvailable) {
            final androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
            dialogBuilder.setMessage(context.getString(R.string.upgrade_fw_message));
            dialogBuilder.setTitle(context.getString(R.string.upgrade_fw_title));
            dialogBuilder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeDialogClickListener(this));
            dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialogBuilder.create().show();
        }
        // Returning false leaves the long click unconsumed, whether or not the dialog was shown.
        return false;
    }
}
