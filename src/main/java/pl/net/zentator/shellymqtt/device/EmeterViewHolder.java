/*
 * Binds one two-channel energy-meter device to a list row and turns presses on that row into
 * network actions. The constructor looks up the row's views once and installs listeners. bind()
 * then repaints those views from a Device and copies its name, IP and transport flags into
 * package-visible fields. The listeners read those fields only when fired, so they act on
 * whichever device was bound last to this recycled row. The relay button sends a toggle over MQTT
 * or an authenticated HTTP GET, and a long press on the firmware text can start an upgrade after a
 * confirmation dialog.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Map;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class EmeterViewHolder extends RecyclerView.ViewHolder {
    private TextView nameText, reactivePower1Text, reactivePower2Text, power1Text, power2Text,
            total1Text, total2Text, returned1Text, returned2Text, voltage1Text, voltage2Text, ipText, fwText;
    private Button relayButton;
    private TextView input1LabelText, input2LabelText,emptyLineText;
    private ImageView iconImage;
    private TextView descriptionText;
    /**
     * Set in bind() to the inverse of the device's first-input-enabled flag; while true, relay
     * clicks return at once and the button text is red.
     */
    private  Boolean disabled = false;
    /**
     * Copied from the bound device in bind(); deviceId forms the MQTT topic and ip the HTTP and
     * browser URLs. Both stay empty until the first bind. They are package-visible so the nested
     * listeners can read them through the holder.
     */
    String deviceId = "", ip = "";
    /**
     * Mirrors the device's new-firmware flag on each bind; the firmware long-press listener opens
     * its dialog only while this is true.
     */
    Boolean hasUpdate = false;
    /**
     * Transport flags, refreshed at the end of bind(). The relay click tests them in the order
     * MQTT, LAN, cloud, so MQTT wins when more than one is set.
     */
    Boolean viaMqtt = false;
    Boolean viaLan = false;
    Boolean viaCloud = false;

    /**
     * httpLogin and httpPassword are captured by the listeners and reused for each HTTP request
     * and for the login screen. context must be an AppCompatActivity, because the name long-press
     * casts it to one to reach its fragment manager.
     */
    public EmeterViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);

        nameText = itemView.findViewById(R.id.name);
        reactivePower1Text = itemView.findViewById(R.id.reactivePower1);
        reactivePower2Text = itemView.findViewById(R.id.reactivePower2);
        power1Text = itemView.findViewById(R.id.power1);
        power2Text = itemView.findViewById(R.id.power2);
        total1Text = itemView.findViewById(R.id.total1);
        total2Text = itemView.findViewById(R.id.total2);
        returned1Text = itemView.findViewById(R.id.returned1);
        returned2Text = itemView.findViewById(R.id.returned2);
        voltage1Text = itemView.findViewById(R.id.voltage1);
        voltage2Text = itemView.findViewById(R.id.voltage2);
        ipText = itemView.findViewById(R.id.ip);
        TextView macText = itemView.findViewById(R.id.mac);
        fwText = itemView.findViewById(R.id.fw);
        relayButton = itemView.findViewById(R.id.button1);
        input1LabelText = itemView.findViewById(R.id.input1_label);
        input2LabelText = itemView.findViewById(R.id.input2_label);
        descriptionText = itemView.findViewById(R.id.description);
        iconImage = itemView.findViewById(R.id.icon);
        emptyLineText = itemView.findViewById(R.id.empty_line);


        // Long-pressing the name replaces the container's content with a login screen, passing the
        // last bound ip and the credentials. The back-stack entry lets Back return to the list.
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

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        iconImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(intent);
                return false;
            }
        });

        relayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (disabled) return;

                if (viaMqtt) {
                    // The topic embeds the bound device name, e.g. deviceId shellyem-ABC gives
                    // shellies/shellyem-ABC/relay/0/command.
                    MainActivity.publishMqtt("toggle",  "shellies/" + deviceId + "/relay/0/command");
                }
                else if (viaLan) {
                    StringBuilder url = new StringBuilder();
                    url.append("http://" + ip);
                    url.append("/relay/0?turn=toggle");
                    MainActivity.sendAuthenticatedGet(context, url.toString(), httpLogin, httpPassword);
                }
                else if (viaCloud) {
                    // no action for cloud devices
                }
            }
        });


        // The listener keeps a reference to this holder rather than copies of its fields, so it
        // sees hasUpdate, ip and the flags as of the latest bind.
        fwText.setOnLongClickListener(new UpgradeLongClickListener(this, context, httpLogin, httpPassword));
    }

     /**
      * Resets the relay, power and reactive-power texts and both input labels to placeholders
      * first, so a recycled row does not keep the previous device's values when the new device
      * lacks those keys. Total, returned and voltage texts are not reset here and keep their old
      * text if the key is absent.
      */
     public void bind(Device device, Context context) {
        relayButton.setText("---");
        power1Text.setText(context.getString(R.string.power___));
        power2Text.setText(context.getString(R.string.power___));
        reactivePower1Text.setText(context.getString(R.string.reactive_power___));
        reactivePower2Text.setText(context.getString(R.string.reactive_power___));
        input1LabelText.setText(context.getString(R.string.input_1));
        input2LabelText.setText(context.getString(R.string.input_2));

        String key, value;

        // Each known parameter key fills one view: channel 0 goes to the ...1 views and channel 1
        // to the ...2 views, and unknown keys are ignored. Values go through Double.parseDouble,
        // so a non-numeric value throws NumberFormatException out of bind().
        for (Map.Entry<String, String> entry : device.getParameters().entrySet()) {
            key = entry.getKey();
            value = entry.getValue();

            switch (key) {
                case "relay/0":
                    relayButton.setText(value);
                    break;

                case "emeter/0/total":
                    // Energy totals are divided by 1000 and shown with two decimals in the default
                    // locale, e.g. 12340 becomes 12.34 kWh, or 12,34 kWh where the locale uses a
                    // decimal comma.
                    total1Text.setText(String.format(Locale.getDefault(), "%s: %.2f kWh", context.getString(R.string.total), Double.parseDouble(value) / 1000));
                    break;

                case "emeter/1/total_returned":
                    returned2Text.setText(String.format(Locale.getDefault(), "%s: %.2f kWh", context.getString(R.string.returned), Double.parseDouble(value) / 1000));
                    break;

                case "emeter/0/total_returned":
                    returned1Text.setText(String.format(Locale.getDefault(), "%s: %.2f kWh", context.getString(R.string.returned), Double.parseDouble(value) / 1000));
                    break;

                case "emeter/1/total":
                    total2Text.setText(String.format(Locale.getDefault(), "%s: %.2f kWh", context.getString(R.string.total), Double.parseDouble(value) / 1000));
                    break;

                case "emeter/0/power":
                    // Power is shown as received, to two decimals, e.g. 57.3 becomes 57.30 W.
                    power1Text.setText(String.format(Locale.getDefault(), "%s: %.2f W", context.getString(R.string.power), Double.parseDouble(value)));
                    break;

                case "emeter/1/power":
                    power2Text.setText(String.format(Locale.getDefault(), "%s: %.2f W", context.getString(R.string.power), Double.parseDouble(value)));
                    break;

                case "emeter/0/reactive_power":
                    reactivePower1Text.setText(String.format(Locale.getDefault(), "%s: %.2f W", context.getString(R.string.reactive_power), Double.parseDouble(value)));
                    break;

                case "emeter/1/reactive_power":
                    reactivePower2Text.setText(String.format(Locale.getDefault(), "%s: %.2f W", context.getString(R.string.reactive_power), Double.parseDouble(value)));
                    break;

                case "emeter/0/voltage":
                    voltage1Text.setText(String.format(Locale.getDefault(), "%s: %.2f V", context.getString(R.string.voltage), Double.parseDouble(value)));
                    break;

                case "emeter/1/voltage":
                    voltage2Text.setText(String.format(Locale.getDefault(), "%s: %.2f V", context.getString(R.string.voltage), Double.parseDouble(value)));
                    break;
            }
        }
         // The name gets a suffix from the first set flag in the order MQTT, cloud, LAN. If none
         // is set, the name text is left as the recycled row had it.
         if (device.getMqttDevice()) {
             nameText.setText(device.getName() + " [MQTT]");
         }
         else if (device.getCloudDevice()) {
             nameText.setText(device.getName() + " [CLOUD]");
         }
         else if (device.getLanDevice()) {
             nameText.setText(device.getName() + " [LAN]");
         }
         deviceId = device.getName();
         ipText.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));

         fwText.setText("FW: " + device.getFwVersion());
         // A pending update turns the firmware text red and sets hasUpdate, which enables the
         // upgrade dialog. Both branches set the colour so a recycled row does not stay red.
         if (device.getNewFw()) {
             hasUpdate = true;
             fwText.setTextColor(Color.RED);
         }
         else {
             hasUpdate = false;
             fwText.setTextColor(Color.BLACK);
         }

         // Custom input names replace the default labels set at the top only when they are
         // non-empty.
         if (!device.getInput1().equals("")) input1LabelText.setText(device.getInput1());
         if (!device.getInput2().equals("")) input2LabelText.setText(device.getInput2());

         // Exactly one of the description and the spacer line is visible, so the row keeps its
         // height whether or not a description exists.
         if (!device.getDescription().equals("")) {
             descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
             descriptionText.setVisibility(View.VISIBLE);
             emptyLineText.setVisibility(View.GONE);

        } else {
            descriptionText.setVisibility(View.GONE);
            emptyLineText.setVisibility((View.VISIBLE));
        }

         deviceId = device.getName();
         ip = device.getIp();

         // The relay button's text colour follows the disabled state on every bind.
         disabled = !device.getInput1Enabled();
         if (disabled) relayButton.setTextColor(Color.RED);
         else relayButton.setTextColor(Color.BLACK);

        // These flags are stored last and are read later by the relay click and the firmware
        // upgrade.
        viaMqtt = device.getMqttDevice() ? true : false;
        viaLan = device.getLanDevice() ? true : false;
        viaCloud = device.getCloudDevice() ? true : false;


    }

    /**
     * Handles a long press on the firmware text. When the bound device has an update, it shows a
     * confirmation dialog. On confirm, it hands the holder's current id, ip, transport flags and
     * the credentials to MainActivity.startFirmwareUpdate.
     */
    class UpgradeLongClickListener implements View.OnLongClickListener {
        private final EmeterViewHolder holder;
        private final Context context;
        private final String httpLogin;
        private final String httpPassword;

        UpgradeLongClickListener(EmeterViewHolder holder, Context context, String httpLogin, String httpPassword) {
            this.holder = holder;
            this.context = context;
            this.httpLogin = httpLogin;
            this.httpPassword = httpPassword;
        }

        @Override
        public boolean onLongClick(View v) {
            // Without a pending update the long press does nothing.
            if (holder.hasUpdate) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));

                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new EmeterViewHolder.UpgradeLongClickListener.UpgradeConfirmClickListener(this));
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


        /**
         * Reads the holder's fields when the user confirms, so the upgrade targets the device
         * bound at that moment rather than when the dialog opened.
         */
        class UpgradeConfirmClickListener implements DialogInterface.OnClickListener {
            private final UpgradeLongClickListener parent;

            UpgradeConfirmClickListener(UpgradeLongClickListener parent) {
                this.parent = parent;
            }

            public void onClick(DialogInterface dialog, int which) {
                MainActivity.startFirmwareUpdate(holder.deviceId, holder.ip, context, holder.viaMqtt, holder.viaLan, holder.viaCloud, httpLogin, httpPassword);
            }
        }
    }
}
