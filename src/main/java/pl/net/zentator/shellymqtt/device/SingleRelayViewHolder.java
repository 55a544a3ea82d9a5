/*
 * Shows one single-relay device as a list row and turns taps on it into device commands. The
 * constructor looks up the views and attaches listeners once. bind fills the views from a Device
 * and stores the name, IP, update flag and transport flags that those listeners read when they
 * fire, so a reused holder acts on its latest device. A long press on the firmware text goes
 * through UpgradePromptListener, which checks updateAvailable and, on confirmation, passes
 * deviceId, ip and the transport flags to the firmware update.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

/**
 * Device entry for single relay device
 */
public class SingleRelayViewHolder extends RecyclerView.ViewHolder {
    /**
     * Bound device name; it forms the MQTT topic and is read by UpgradeConfirmListener for the
     * firmware update.
     */
    String deviceId = "";
    String ip = "";
    /**
     * bind sets this to the inverse of the device's getInput1Enabled; while it is true, the toggle
     * sends nothing and its text is red.
     */
    private Boolean disabled = false;
    /**
     * UpgradePromptListener reads this at press time to decide whether to show the upgrade prompt.
     */
    Boolean updateAvailable = false;
    /**
     * The toggle handler tests these flags in the order mqtt, lan, cloud, so MQTT is used when
     * several are set.
     */
    Boolean mqtt = false;
    Boolean lan = false;
    Boolean cloud = false;
    /**
     * Last parsed power and scaled energy; both share the single power text.
     */
    private double power = 0f;
    private double energy = 0f;
    private TextView nameText;
    private TextView powerText;
    private TextView temperatureText;
    private TextView ipText;
    private TextView firmwareText;
    private TextView input1LabelText;
    private TextView descriptionText;
    private Button toggleButton;
    private ImageView iconView;

    /** Construct device view holder
     *
     * @param itemView view
     * @param context Android Context
     * @param httpLogin HTTP login
     * @param httpPassword HTTP password
     */
    public SingleRelayViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);

        // Views are looked up only here; bind just rewrites their contents, so RecyclerView can
        // reuse the holder.
        nameText = itemView.findViewById(R.id.name);
        powerText = itemView.findViewById(R.id.power);
        TextView energyText = itemView.findViewById(R.id.energy);
        temperatureText = itemView.findViewById(R.id.temperature);
        ipText = itemView.findViewById(R.id.ip);
        firmwareText = itemView.findViewById(R.id.fw);
        input1LabelText = itemView.findViewById(R.id.input1_label);
        descriptionText = itemView.findViewById(R.id.description);
        toggleButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);

        //on device name long click
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens LoginFragment with the current ip and the constructor's credentials; ip is
                // read at press time, so it follows the latest bind.
                Fragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ip", ip);
                bundle.putString("httpLogin", httpLogin);
                bundle.putString("httpPassword", httpPassword);
                loginFragment.setArguments(bundle);
                // The context must be an AppCompatActivity hosting R.id.container, otherwise the
                // cast fails; the back stack entry lets Back return to the list.
                FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, loginFragment);
                transaction.addToBackStack(null);
                transaction.commit();

                return false;
            }
        });

        //on icon long click
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(intent);

                return false;
            }
        });

        //on toggle button click
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    //MQTT topics
                    if (mqtt) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/relay/0/command");
                    } else if (lan) { //LAN
                        String url = "http://" + ip + "/relay/0?turn=toggle";

                        //send HTTP request to /relay/0
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloud) { //cloud
                    }
                }
            }
        });

        //on firmware version long click
        firmwareText.setOnLongClickListener(new UpgradePromptListener(this, context, httpLogin, httpPassword));
    }

    /** Bind data (one row) to view holder
     *
     * @param device Device object
     * @param context Android context
     */
    public void bind(Device device, Context context) {
        // Zeroing here keeps an earlier device's energy out of the text when this device reports
        // power but no energy.
        power = 0;
        energy = 0;
        //update fields
        for (Map.Entry<String, String> entry : device.getParameters().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Keys not listed here are ignored. Only power and energy are reset before this loop,
            // so another key missing from this map leaves whatever an earlier bind wrote.
            switch (key) {
                case "relay/0":
                    toggleButton.setText(value);
                    break;

                case "relay/0/power":
                    // A non-numeric value makes parseDouble throw NumberFormatException out of
                    // bind. Both cases rewrite the shared text with both current values, so the
                    // later of the two keys shows the complete pair: power "8" followed by energy
                    // "60000" ends as "8.00 W / 1.00 kWh".
                    power = Double.parseDouble(value);
                    this.powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;

                case "relay/0/energy":
                    // The raw value is divided by 60000: "60000" shows 1.00 kWh and "3000" shows
                    // 0.05.
                    energy = Double.parseDouble(value) / 60000;
                    this.powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;

                case "temperature":
                    temperatureText.setText(value + " °C");
                    break;

                case "overtemperature":
                    // The exact string "0" paints the temperature white and any other value paints
                    // it red.
                    if (value.equals("0")) {
                        temperatureText.setTextColor(android.graphics.Color.WHITE);
                    } else {
                        temperatureText.setTextColor(Color.RED);
                    }
            }
        }

        //set device name
        if (device.getMqttDevice()) { //MQTT
            // One suffix is chosen in the order MQTT, CLOUD, LAN, unlike the toggle's mqtt, lan
            // order; with no flag set, the name keeps earlier text.
            nameText.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) { //cloud
            nameText.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) { //LAN
            nameText.setText(device.getName() + " [LAN]");
        }

        //set device id
        deviceId = device.getName();

        //set IP/MAC
        ipText.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));

        //set FW version
        firmwareText.setText("FW: " + device.getFwVersion());

        //check for update
        if (device.getNewFw()) {
            // UpgradePromptListener reads this flag when the firmware text is long-pressed; red
            // marks the version text while new firmware is reported.
            updateAvailable = true;
            firmwareText.setTextColor(Color.RED);
        } else {
            updateAvailable = false;
            firmwareText.setTextColor(Color.BLACK);
        }

        //input 1
        if (!"".equals(device.getInput1())) {
            // The else branch writes the default label back, so a reused row does not keep a
            // previous device's custom label.
            input1LabelText.setText(device.getInput1());
        } else {
            input1LabelText.setText(context.getString(R.string.input_1));
        }

        //description
        if (!"".equals(device.getDescription())) {
            // An empty description hides the view with GONE, so it takes no space in the row.
            descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        //store device id and IP for the listeners
        deviceId = device.getName();
        // The listeners read these fields at tap time, so they must be refreshed on every bind.
        ip = device.getIp();

        //turn off toggle button
        disabled = !device.getInput1Enabled();

        // Red button text marks that taps on it will send nothing.
        if (disabled) {
            toggleButton.setTextColor(Color.RED);
        } else {
            toggleButton.setTextColor(Color.BLACK);
        }

        //is this an MQTT device?
        mqtt = device.getMqttDevice() ? true : false;

        //is this an LAN device?
        lan = device.getLanDevice() ? true : false;

        //is this an cloud device?
        cloud = device.getCloudDevice() ? true : false;
    }
}
