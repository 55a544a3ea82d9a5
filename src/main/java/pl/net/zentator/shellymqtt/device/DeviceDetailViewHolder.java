/*
 * Shows one shutter device in a recycled list row and sends its movement commands. The constructor
 * looks up the row's views once and attaches listeners, and bindDevice refills the views and mode
 * flags each time a device is shown. The listeners read those flags and the device id and address
 * when they fire, so they act on whichever device was bound last. Commands go out over MQTT when
 * the device is in MQTT mode, otherwise as an authenticated HTTP GET in LAN mode. Long presses
 * open a login screen, the device's web page in a browser, or a firmware upgrade dialog through
 * FwUpgradeListener.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Map;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class DeviceDetailViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView stateView;
    private TextView powerView;
    private TextView ipView;
    private TextView fwView;
    private TextView temperatureView;
    private Button openButton;
    private Button closeButton;
    private Button stopButton;
    private TextView inputLabelView;
    private TextView descriptionView;
    private TextView modeView;
    private ImageView iconView;
    private SeekBar positionBar;
    private TextView positionView;

    /**
     * These fields are package-private so that FwUpgradeListener can read the bound device's id,
     * address, update flag and modes when its dialog is confirmed.
     */
    String deviceId = "";
    String ip = "";
    Boolean firmwareUpdateAvailable = false;

    Boolean mqttMode = false;
    Boolean lanMode = false;
    Boolean cloudMode = false;
    /**
     * Set from the device's first input flag in bindDevice; while true, the open, close and stop
     * buttons send nothing.
     */
    private Boolean offline = false;

    /**
     * Latest power and energy readings, kept so that whichever of the two arrives later can redraw
     * the line with both values.
     */
    private double power = 0;
    private double energy = 0;

    /**
     * The login and password are captured by every listener and passed to each LAN request and to
     * the login screen.
     */
    public DeviceDetailViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name);
        stateView = itemView.findViewById(R.id.current_state);
        // The energy and MAC views are looked up but not stored or used after this.
        TextView energyView = itemView.findViewById(R.id.energy);
        powerView = itemView.findViewById(R.id.power);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        fwView = itemView.findViewById(R.id.fw);
        temperatureView = itemView.findViewById(R.id.temperature);
        openButton = itemView.findViewById(R.id.button1);
        closeButton = itemView.findViewById(R.id.button2);
        stopButton = itemView.findViewById(R.id.button3);
        inputLabelView = itemView.findViewById(R.id.input_label);
        descriptionView = itemView.findViewById(R.id.description);
        modeView = itemView.findViewById(R.id.mode);
        iconView = itemView.findViewById(R.id.icon);
        positionBar = itemView.findViewById(R.id.seekBar);
        positionView = itemView.findViewById(R.id.current_position);

        // Open the login fragment on long-tap on device name
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Fragment fragment = new LoginFragment();
                Bundle bundle = new Bundle();
                // ip is read when the press happens, so the login screen gets the address of the
                // device bound at that moment.
                bundle.putString("ip", ip);
                bundle.putString("httpLogin", httpLogin);
                bundle.putString("httpPassword", httpPassword);
                fragment.setArguments(bundle);
                // context must be an androidx.appcompat.app.AppCompatActivity instance, otherwise
                // this cast throws.
                FragmentTransaction transaction = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(browserIntent);
                return false;
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offline) {
                    // MQTT takes priority: a device flagged for both MQTT and LAN is sent the MQTT
                    // command, published to a topic such as
                    // "shellies/<deviceId>/roller/0/command".
                    if (mqttMode) MainActivity.publishMqtt("open", "shellies/" + deviceId + "/roller/0/command");
                    else if (lanMode) {
                        String url = "http://" + ip + "/roller/0?go=open";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    }
                    else if (cloudMode) { } // cloud mode is not handled
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offline) {
                    if (mqttMode) MainActivity.publishMqtt("close", "shellies/" + deviceId + "/roller/0/command");
                    else if (lanMode) {
                        String url = "http://" + ip + "/roller/0?go=close";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    }
                    else if (cloudMode) { } // cloud mode is not handled
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!offline) {
                    if (mqttMode) MainActivity.publishMqtt("stop", "shellies/" + deviceId + "/roller/0/command");
                    else if (lanMode) {
                        String url = "http://" + ip + "/roller/0?go=stop";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    }
                    else if (cloudMode) { } // cloud mode is not handled
                }
            }
        });

        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value reported while dragging, so that only the value at release is
            // sent.
            int position = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike the buttons, this sends the target position without checking the offline
                // flag; for example, releasing at 40 publishes "40" to ".../roller/0/command/pos"
                // or requests "?roller_pos=40".
                if (mqttMode) MainActivity.publishMqtt(""+position, "shellies/" + deviceId + "/roller/0/command/pos");
                else if (lanMode) {
                    String url = "http://" + ip + "/roller/0?roller_pos=" + position;
                    MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                }
                else if (cloudMode) { } // cloud mode is not handled
            }
        });

        // Configure firmware upgrade on long-tap on FW info
        fwView.setOnLongClickListener(new FwUpgradeListener(this, context, httpLogin, httpPassword));
    }


    public void bindDevice(Device device, Context context) {
        // Resets the power, state, temperature and input texts first because the holder is
        // recycled, and a device without these parameters would otherwise show the previous
        // device's values.
        powerView.setText(context.getString(R.string.power___));
        power = 0;
        energy = 0;
        stateView.setText(context.getString(R.string.current_state___));
        temperatureView.setText("--- °C");
        temperatureView.setTextColor(Color.DKGRAY);
        inputLabelView.setText(context.getString(R.string.input_1));

        // Each known parameter key updates its own view, and unknown keys are ignored.
        for (Map.Entry<String, String> deviceParam : device.getParameters().entrySet()) {
            String key = deviceParam.getKey();
            String value = deviceParam.getValue();
            switch (key) {
                case "roller/0":
                    stateView.setText(context.getString(R.string.current_state) + ": " + value);
                    break;
                case "roller/0/power":
                    // Double.parseDouble throws NumberFormatException if the value is not numeric.
                    power = Double.parseDouble(value);
                    powerView.setText(String.format(Locale.getDefault(),
                            "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "roller/0/energy":
                    // The raw energy value is divided by 60000 before it is shown as kWh; for
                    // example, 120000 becomes 2.00.
                    energy = Double.parseDouble(value) / 60000;
                    powerView.setText(String.format(Locale.getDefault(),
                            "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "temperature":
                    temperatureView.setText(value + " °C");
                    break;
                case "overtemperature":
                    // Only the exact string "0" shows white text; any other value turns the
                    // temperature red.
                    if (value.equals("0")) temperatureView.setTextColor(Color.WHITE);
                    else temperatureView.setTextColor(Color.RED);
                    break;
                case "roller/0/pos":
                    // A position of -1 shows the not-calibrated text and disables the bar, so it
                    // cannot be dragged; any other value moves the bar to that position.
                    if (Integer.parseInt(value) == -1){
                        positionView.setText(context.getString(R.string.current_position_not_calibrated));
                        positionBar.setEnabled(false);
                    }
                    else {
                        positionView.setText(context.getString(R.string.current_position));
                        positionBar.setProgress(Integer.parseInt(value));
                        positionBar.setEnabled(true);
                    }
                    break;
            }
        }
        // The tag added to the name follows the order MQTT, then CLOUD, then LAN, matching the
        // order the command listeners check the modes.
        if (device.getMqttDevice()) nameView.setText(device.getName() + " [MQTT]");
        else if (device.getCloudDevice()) nameView.setText(device.getName() + " [CLOUD]");
        else if (device.getLanDevice()) nameView.setText(device.getName() + " [LAN]");
        mqttMode = device.getMqttDevice() ? true : false;
        lanMode = device.getLanDevice() ? true : false;
        cloudMode = device.getCloudDevice() ? true : false;
        deviceId = device.getName();
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        fwView.setText("FW: " + device.getFwVersion());
        // The red firmware text marks that an upgrade can be started; the flag set here is what
        // FwUpgradeListener checks before it shows its dialog.
        if (device.getNewFw()) {
            firmwareUpdateAvailable = true;
            fwView.setTextColor(Color.RED);
        }
        else {
            firmwareUpdateAvailable = false;
            fwView.setTextColor(Color.BLACK);
        }
        if (!device.getInput1().equals("")) inputLabelView.setText(device.getInput1());
        // Input 2 is not shown
        if (!device.getInput2().equals("")) { }

        // The description line is hidden completely when the description is empty, so it takes no
        // space in the row.
        if (!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        deviceId = device.getName();
        ip = device.getIp();
        // Only the open and close buttons are colored to show the offline state, although the stop
        // button is also blocked.
        offline = !device.getInput1Enabled();
        if (offline) {
            openButton.setTextColor(Color.RED);
            closeButton.setTextColor(Color.RED);
        }
        else {
            openButton.setTextColor(Color.BLACK);
            closeButton.setTextColor(Color.BLACK);
        }
        if (device.getRollerDevice()) modeView.setText(context.getString(R.string.mode_roller));
        else modeView.setText(context.getString(R.string.mode_relay));
    }

}
