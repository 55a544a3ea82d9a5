package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pl.net.zentator.shellymqtt.R;

/**
 * Long-press handler on the firmware label. It asks only when the last bind flagged new firmware;
 * otherwise it does nothing. UpgradeConfirmListener starts the update, and the cancel listener is
 * empty.
 */
class FirmwareUpgradeListener implements View.OnLongClickListener {
    final BulbViewHolder bulbViewHolder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FirmwareUpgradeListener(BulbViewHolder bulbViewHolder, Context context, String httpLogin, String httpPassword) {
        this.bulbViewHolder = bulbViewHolder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View view) {
        if (bulbViewHolder.hasUpdate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.f(context.getString(R.string.upgrade_fw_message));
            builder.l(context.getString(R.string.upgrade_fw_title));
            builder.j(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
            builder.g("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.a();
            dialog.show();
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
