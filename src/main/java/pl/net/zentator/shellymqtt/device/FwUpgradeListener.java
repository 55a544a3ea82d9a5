package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import pl.net.zentator.shellymqtt.R;

// Open a dialog box to confirm a firmware upgrade
class FwUpgradeListener implements View.OnLongClickListener {

    final DeviceDetailViewHolder holder;
    final Context context;
    final String httpLogin;
    final String httpPassword;

    FwUpgradeListener(DeviceDetailViewHolder holder, Context context, String httpLogin, String httpPassword) {
        this.holder = holder;
        this.context = context;
        this.httpLogin = httpLogin;
        this.httpPassword = httpPassword;
    }

    @Override
    public boolean onLongClick(View view) {
        // The flag is read at tap time, so nothing opens unless the last bind reported new
        // firmware.
        if (holder.firmwareUpdateAvailable) {
            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);
            builder.f(context.getString(R.string.upgrade_fw_message));
            builder.l(context.getString(R.string.upgrade_fw_title));
            // The upgrade itself runs in UpgradeConfirmListener, which reads the holder only when
            // the user confirms.
            builder.j(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
            builder.g("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            androidx.appcompat.app.b_2 dialog = builder.a();
            dialog.show();
        }
        return false;
    }
}
