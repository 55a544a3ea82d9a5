/*
 * Shows one two-channel relay device as a list row and turns taps on it into device commands. The
 * constructor looks up the row's views once and attaches listeners to them. bind then fills the
 * views from a Device and stores its name, IP, update flag and transport flags in fields that
 * those listeners read when they fire, so each tap acts on the device bound most recently, even
 * after RecyclerView reuses the holder for another row. A long press on the firmware text hands
 * this holder to DualUpgradePromptListener, whose confirm step reads deviceId, ip and the mqtt,
 * lan and cloud flags from it. Taps before the first bind see the empty and false defaults.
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
 * Device entry for dual relay device
 */
public class DualRelayViewHolder extends RecyclerView.ViewHolder {
    /**
     * Device name from the last bind; it forms the MQTT topic and is read by the upgrade confirm
     * listener for the firmware update.
     */
    String deviceId = "";
    String ip = "";
    /**
     * bind sets this to the inverse of the device's getInput1Enabled; while it is true, a tap on
     * the first toggle button sends nothing.
     */
    private Boolean disabled = false;
    /**
     * Same rule as disabled, but for the second button, taken from getInput2Enabled.
     */
    private Boolean channel2Disabled = false;
    /**
     * DualUpgradePromptListener reads this when the firmware text is long-pressed and opens the
     * upgrade prompt only while it is true.
     */
    Boolean updateAvailable = false;
    /**
     * Transport flags copied from the device at the end of bind. The toggle handlers test them in
     * the order mqtt, lan, cloud, so a device with several flags set is controlled over MQTT.
     */
    Boolean mqtt = false;
    Boolean lan = false;
    Boolean cloud = false;
    /**
     * Last parsed power and scaled energy per channel; zeroed at the start of each bind so the
     * power text shows no numbers from an earlier device.
     */
    private double power1 = 0f;
    private double energy1 = 0f;
    private double power2 = 0f;
    private double energy2 = 0f;

    private TextView nameText;
    private TextView input1Text;
    private TextView input2Text;
    private TextView power1Text;
    private TextView power2Text;
    private TextView ipText;
    private TextView firmwareText;
    private TextView input1LabelText;
    private TextView input2LabelText;
    private TextView descriptionText;
    private TextView modeText;
    private Button toggle1Button;
    private Button toggle2Button;
    private TextView temperatureText;
    private ImageView iconView;

    /** Construct device view holder
     *
     * @param itemView view
     * @param context Android Context
     * @param httpLogin HTTP login
     * @param httpPassword HTTP password
     */
    public DualRelayViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);

        // Views are looked up only here; bind just rewrites their contents, which is what lets
        // RecyclerView reuse the holder for other rows.
        nameText = itemView.findViewById(R.id.name);
        input1Text = itemView.findViewById(R.id.input1);
        input2Text = itemView.findViewById(R.id.input2);
        power1Text = itemView.findViewById(R.id.power1);
        power2Text = itemView.findViewById(R.id.power2);
        ipText = itemView.findViewById(R.id.ip);
        TextView macText = itemView.findViewById(R.id.mac);
        firmwareText = itemView.findViewById(R.id.fw);
        temperatureText = itemView.findViewById(R.id.temperature);
        toggle1Button = itemView.findViewById(R.id.button1);
        toggle2Button = itemView.findViewById(R.id.button2);
        input1LabelText = itemView.findViewById(R.id.input1_label);
        input2LabelText = itemView.findViewById(R.id.input2_label);
        descriptionText = itemView.findViewById(R.id.description);
        modeText = itemView.findViewById(R.id.mode);
        iconView = itemView.findViewById(R.id.icon);

        //on device name long click
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens LoginFragment with the row's current ip and the HTTP credentials passed to
                // the constructor; ip is read at press time, so it follows the latest bind.
                Fragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ip", ip);
                bundle.putString("httpLogin", httpLogin);
                bundle.putString("httpPassword", httpPassword);
                loginFragment.setArguments(bundle);
                // The context must be an AppCompatActivity whose layout has R.id.container,
                // otherwise the cast fails; the back stack entry lets Back return to the list.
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

        //on 1st toggle button click
        toggle1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    //MQTT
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

        //on 2nd toggle button click
        toggle2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works like the first button but on channel index 1 (relay/1 topic and /relay/1
                // URL), guarded by channel2Disabled.
                if (!channel2Disabled) {
                    //MQTT
                    if (mqtt) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/relay/1/command");
                    } else if (lan) { //LAN
                        String url = "http://" + ip + "/relay/1?turn=toggle";

                        //send HTTP request to /relay/1
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloud) { //cloud
                    }
                }
            }
        });

        //on firmware version long click
        firmwareText.setOnLongClickListener(new DualUpgradePromptListener(this, context, httpLogin, httpPassword));
    }

    /** Bind data (one row) to view holder
     *
     * @param device Device object
     * @param context Android context
     */
    public void bind(Device device, Context context) {
        //set initial values
        this.input1Text.setText(context.getString(R.string.input___));
        // Defaults are written before the parameter loop, so any key the device does not report
        // shows a placeholder instead of text left by the previously bound device.
        this.input2Text.setText(context.getString(R.string.input___));
        this.toggle1Button.setText("---");
        this.toggle2Button.setText("---");
        this.power1Text.setText(context.getString(R.string.power___));
        this.power2Text.setText(context.getString(R.string.power___));
        power1 = 0;
        energy1 = 0;
        power2 = 0;
        energy2 = 0;
        // Dark gray is the neutral temperature colour; only an "overtemperature" entry turns it
        // white or red.
        this.temperatureText.setText("--- °C");
        this.temperatureText.setTextColor(Color.DKGRAY);
        this.input1LabelText.setText(context.getString(R.string.input_1));
        this.input2LabelText.setText(context.getString(R.string.input_2));

        //update fields
        for (Map.Entry<String, String> entry : device.getParameters().entrySet()) {
            // Entries are handled in the map's own iteration order; keys not listed in the switch
            // are ignored.
            String key = entry.getKey();
            String value = entry.getValue();

            switch (key) {
                //input 1
                case "input/0":
                    // Only the exact string "0" shows off; any other value, such as "1", shows on.
                    if (value.equals("0")) {
                        input1Text.setText(context.getString(R.string.input_off));
                    } else {
                        input1Text.setText(context.getString(R.string.input_on));
                    }
                break;

                //input 2
                case "input/1":
                    if (value.equals("0")) {
                        input2Text.setText(context.getString(R.string.input_off));
                    } else {
                        input2Text.setText(context.getString(R.string.input_on));
                    }
                    break;

                //relay 1 state
                case "relay/0":
                    // The reported relay state string becomes the button label as-is, replacing
                    // the "---" default.
                    toggle1Button.setText(value);
                    break;

                //relay 1 power
                case "relay/0/power":
                    // A non-numeric value makes parseDouble throw NumberFormatException out of
                    // bind. Power and energy share one text, and each case writes both current
                    // values, so whichever key comes later leaves the full pair: power "15.5"
                    // followed by energy "120000" ends as "15.50 W / 2.00 kWh".
                    power1 = Double.parseDouble(value);
                    this.power1Text.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power1, energy1));
                    break;

                //relay 1 energy
                case "relay/0/energy":
                    // The raw value is divided by 60000 before display: "120000" becomes 2.00 and
                    // "30000" shows as 0.50.
                    energy1 = Double.parseDouble(value) / 60000;
                    this.power1Text.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power1, energy1));
                    break;

                //relay 2 state
                case "relay/1":
                    toggle2Button.setText(value);
                    break;

                //relay 2 power
                case "relay/1/power":
                    // The second channel follows the same shared-text rule as the first, using
                    // power2 and energy2.
                    power2 = Double.parseDouble(value);
                    power2Text.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power2, energy2));
                    break;

                //relay 2 energy
                case "relay/1/energy":
                    energy2 = Double.parseDouble(value) / 60000;
                    power2Text.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power2, energy2));
                    break;

                //temperature
                case "temperature":
                    temperatureText.setText(value + " °C");
                    break;

                //over temperature flag
                case "overtemperature":
                    // The exact string "0" paints the temperature white and any other value paints
                    // it red; as the last case, it needs no break.
                    if (value.equals("0")) {
                        temperatureText.setTextColor(android.graphics.Color.WHITE);
                    } else {
                        temperatureText.setTextColor(Color.RED);
                    }
            }
        }

        //set device name
        if (device.getMqttDevice()) { //MQTT
            // Only one suffix is added, chosen in the order MQTT, CLOUD, LAN. That differs from
            // the toggle handlers, which test mqtt, lan, cloud. With none of the flags set, the
            // name text keeps what an earlier bind wrote.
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
            // The prompt listener reads this flag at press time, so it tracks the latest bind; red
            // marks the version text while new firmware is reported.
            updateAvailable = true;
            firmwareText.setTextColor(Color.RED);
        } else {
            updateAvailable = false;
            firmwareText.setTextColor(Color.BLACK);
        }

        //input 1
        if (!device.getInput1().equals("")) {
            // An empty custom name keeps the default label written at the start of bind.
            input1LabelText.setText(device.getInput1());
        }

        //input 2
        if (!device.getInput2().equals("")) {
            input2LabelText.setText(device.getInput2());
        }

        //description
        if (!device.getDescription().equals("")) {
            // An empty description hides the view with GONE, so it takes no space in the row.
            descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        //store device id and IP for the listeners
        deviceId = device.getName();
        // The click listeners read these fields when tapped, so they must be refreshed on every
        // bind of a reused holder.
        ip = device.getIp();

        //turn off 1st toggle button
        disabled = !device.getInput1Enabled();

        // Red button text marks that taps on it will send nothing.
        if (disabled) {
            toggle1Button.setTextColor(Color.RED);
        } else {
            toggle1Button.setTextColor(Color.BLACK);
        }

        //turn off 2nd toggle button
        channel2Disabled = !device.getInput2Enabled();

        if (channel2Disabled) {
            toggle2Button.setTextColor(Color.RED);
        } else {
            toggle2Button.setTextColor(Color.BLACK);
        }

        //roller mode
        if (device.getRollerDevice()) {
            // Only the mode label changes; both buttons still send relay toggle commands in either
            // mode.
            modeText.setText(context.getString(R.string.mode_roller));
        } else {
            modeText.setText(context.getString(R.string.mode_relay));
        }

        //is this an MQTT device?
        mqtt = device.getMqttDevice() ? true : false;

        //is this an LAN device?
        lan = device.getLanDevice() ? true : false;

        //is this an cloud device?
        cloud = device.getCloudDevice() ? true : false;
    }
}
