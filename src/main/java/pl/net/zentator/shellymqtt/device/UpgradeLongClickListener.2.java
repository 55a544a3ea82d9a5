package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * Long press on the firmware text opens a confirmation dialog, but only when the bound device
 * reported new firmware.
 */
class UpgradeLongClickListener implements View.OnLongClickListener {
    final DeviceViewHolder5 holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    UpgradeLongClickListener(DeviceViewHolder5 holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View v) {
        // The flag is read at press time from whatever device the holder currently shows.
        if (holder.firmwareUpgradeAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.f(context.getString(R.string.upgrade_fw_message));
            builder.l(context.getString(R.string.upgrade_fw_title));
            builder.j(context.getString(R.string.upgrade_fw), new UpgradeClickListener(this));
            builder.g("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.a().show();
        }
        return false;
    }
}
