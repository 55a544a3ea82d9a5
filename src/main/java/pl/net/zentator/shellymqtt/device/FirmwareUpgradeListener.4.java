package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * Long press on the firmware text. It does nothing unless the last bind reported newer firmware.
 */
class FirmwareUpgradeListener implements View.OnLongClickListener {

    final DeviceViewHolder3 holder;
    final Context context;
    final String login;
    final String password;

    FirmwareUpgradeListener(DeviceViewHolder3 holder, Context context, String login, String password) {
        this.holder = holder;
        this.context = context;
        this.login = login;
        this.password = password;
    }

    @Override
    public boolean onLongClick(View view) {
        if (holder.updateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.f(context.getString(R.string.upgrade_fw_message));
            builder.l(context.getString(R.string.upgrade_fw_title));
            // Confirming passes this listener on, so the update uses its login and password.
            builder.j(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
            builder.g("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // no-op
                }
            });
            builder.a().show();
        }
        // The long press is never reported as consumed, even when the dialog is shown.
        return false;
    }
}
