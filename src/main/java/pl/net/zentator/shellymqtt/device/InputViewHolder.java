/*
 * Binds one three-input device to a list row, showing each input's last event and counter along
 * with firmware, address and description. The constructor finds the views and installs long-press
 * listeners once. bind() repaints the row from a Device and stores its name, IP and transport
 * flags in package-visible fields that the listeners read when fired. Long presses open a login
 * screen or the device's web page. When an update is pending, a long press on the firmware text
 * shows a confirmation dialog that starts an upgrade through MainActivity.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class InputViewHolder extends RecyclerView.ViewHolder {
    private TextView nameText, input1Text, input2Text, input3Text, fwText, ipText;
    private TextView input1LabelText, input2LabelText, input3LabelText;
    private ImageView iconImage;
    private TextView descriptionText;
    /**
     * Copied from the bound device in bind() and read by the listeners. They stay empty until the
     * first bind, and ip forms the browser URL.
     */
    String deviceId = "", ip = "";
    /**
     * Mirrors the device's new-firmware flag; the firmware long-press listener shows its dialog
     * only while this is true.
     */
    Boolean hasUpdate = false;

    /**
     * Transport flags refreshed at the end of bind() and passed to the firmware upgrade as they
     * stand when the user confirms.
     */
    Boolean viaMqtt = false;
    Boolean viaLan = false;
    Boolean viaCloud = false;

    /**
     * The credentials are captured by the login and upgrade listeners. context must be an
     * AppCompatActivity, because the name long-press casts it to one to reach its fragment
     * manager.
     */
    public InputViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);

        nameText = itemView.findViewById(R.id.name);
        input1Text = itemView.findViewById(R.id.input_1);
        input2Text = itemView.findViewById(R.id.input_2);
        input3Text = itemView.findViewById(R.id.input_3);
        fwText = itemView.findViewById(R.id.fw);
        ipText = itemView.findViewById(R.id.ip);
        TextView macText = itemView.findViewById(R.id.mac);
        input1LabelText = itemView.findViewById(R.id.input1_label);
        input2LabelText = itemView.findViewById(R.id.input2_label);
        input3LabelText = itemView.findViewById(R.id.input3_label);
        descriptionText = itemView.findViewById(R.id.description);
        iconImage = itemView.findViewById(R.id.icon);
        TextView batteryText = itemView.findViewById(R.id.battery);

        // Long-pressing the name replaces the container's content with a login screen for the last
        // bound ip. The back-stack entry lets Back return to the list.
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Fragment fragmentLogin = new LoginFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ip", ip);
                arguments.putString("httpLogin", httpLogin);
                arguments.putString("httpPassword", httpPassword);
                fragmentLogin.setArguments(arguments);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragmentLogin);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                return false;
            }
        });



        // The listener keeps this holder, not copies of its fields, so it sees hasUpdate and the
        // other fields as of the latest bind.
        fwText.setOnLongClickListener(new UpgradeLongClickListener(this, context, httpLogin, httpPassword));
        iconImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Event texts are not reset before the loop, so an input whose input_event key is absent keeps
     * whatever the recycled row last showed. Only the three input_event keys are read; other
     * parameters are ignored.
     */
    public void bind(Device device, Context context) {
        String key, value;

        for (Map.Entry<String, String> entry : device.getParameters().entrySet() ) {
            key = entry.getKey();
            value = entry.getValue();

            switch (key) {
                case "input_event/0":
                    try {
                        // Each value is JSON with an event string and an event_cnt integer, shown
                        // as "event / count". For example, {"event":"S","event_cnt":4} gives S /
                        // 4, and an empty event gives --- / 4.
                        JSONObject jsonObject = new JSONObject(value);
                        String event = jsonObject.getString("event");
                        int cnt = jsonObject.getInt("event_cnt");
                        if (event.isEmpty()) event = "---";
                        input1Text.setText(String.format("%s / %d", event, cnt));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "input_event/1":
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String event = jsonObject.getString("event");
                        int cnt = jsonObject.getInt("event_cnt");
                        if (event.isEmpty()) event = "---";
                        input2Text.setText(String.format("%s / %d", event, cnt));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "input_event/2":
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String event = jsonObject.getString("event");
                        int cnt = jsonObject.getInt("event_cnt");
                        if (event.isEmpty()) event = "---";
                        input3Text.setText(String.format("%s / %d", event, cnt));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // The name gets a suffix from the first set flag in the order MQTT, cloud, LAN. If none is
        // set, the name text is left unchanged.
        if (device.getMqttDevice()) {
            nameText.setText(device.getName() + " [MQTT]");
        }
        else if (device.getCloudDevice()) {
            nameText.setText(device.getName() + " [CLOUD]");
        }
        else if (device.getLanDevice()) {
            nameText.setText(device.getName() + " [LAN]");
        }
        fwText.setText("FW: " + device.getFwVersion());
        // Both branches set the colour, so a recycled row does not stay red once the update is
        // gone.
        if (device.getNewFw()) {
            hasUpdate = true;
            fwText.setTextColor(Color.RED);
        }
        else {
            hasUpdate = false;
            fwText.setTextColor(Color.BLACK);
        }

        // Each label is the custom input name when non-empty, otherwise the default string.
        // Setting it on both branches clears a custom name left by a previously bound device.
        input1LabelText.setText(!"".equals(device.getInput1()) ? device.getInput1() : context.getString(R.string.input_1));

        input2LabelText.setText(!"".equals(device.getInput2()) ? device.getInput2() : context.getString(R.string.input_2));

        input3LabelText.setText(!"".equals(device.getInput3()) ? device.getInput3() : context.getString(R.string.input_3));

        // The description is hidden when empty.
        if (!device.getDescription().equals("")) {
            descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }



        ipText.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        deviceId = device.getName();
        ip = device.getIp();

        // the online state is read but not shown for input devices
        if (device.getInput1Enabled()) {

        }
        else {

        }

        // These flags are stored last and read only by the firmware upgrade confirmation.
        viaMqtt = device.getMqttDevice() ? true : false;
        viaLan = device.getLanDevice() ? true : false;
        viaCloud = device.getCloudDevice() ? true : false;
    }



    /**
     * Handles a long press on the firmware text. When the bound device has an update, it shows a
     * confirmation dialog. On confirm, it passes the holder's current id, ip, transport flags and
     * the credentials to MainActivity.startFirmwareUpdate.
     */
    class UpgradeLongClickListener implements View.OnLongClickListener {
        private final InputViewHolder holder;
        private final Context context;
        private final String httpLogin;
        private final String httpPassword;

        UpgradeLongClickListener(InputViewHolder holder, Context context, String httpLogin, String httpPassword) {
            this.holder = holder;
            this.context = context;
            this.httpLogin= httpLogin;
            this.httpPassword = httpPassword;
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a pending update the long press does nothing.
            if (holder.hasUpdate) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));

                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmClickListener(this));
                // The cancel button only closes the dialog.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return false;
        }

        class UpgradeConfirmClickListener implements DialogInterface.OnClickListener {
            private final UpgradeLongClickListener parent;

            UpgradeConfirmClickListener(UpgradeLongClickListener parent) {
                this.parent = parent;
            }

            public void onClick(DialogInterface dialog, int which) {

                // Reads the holder's fields at confirm time, so the upgrade targets the device
                // bound when the user confirms.
                MainActivity.startFirmwareUpdate(holder.deviceId, holder.ip, context, holder.viaMqtt, holder.viaLan, holder.viaCloud, httpLogin, httpPassword);

            }
        }

    }
}
