/*
 * Shows one dimmable light in a RecyclerView row and turns the row's buttons, slider and long
 * presses into device commands. The constructor wires every listener once. Each bind then
 * overwrites the fields those listeners read: name, IP, brightness, availability and transport
 * flags. So a click always targets whichever device was bound last. MQTT commands are published to
 * shellies/<deviceId>/light/0/set; LAN commands are authenticated HTTP GETs to the stored IP; with
 * only the cloud flag the light handlers send nothing. Firmware upgrades go through two nested
 * listener classes that read the holder's fields when the user confirms.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class DeviceViewHolder3 extends RecyclerView.ViewHolder  {

    /**
     * Set from the device name in bind and used as the MQTT topic segment; it stays empty until
     * the first bind.
     */
    String deviceId = "";
    String ipAddress = "";
    /**
     * True when bind finds input 1 disabled; the toggle and step buttons then send nothing, and
     * the slider is disabled instead.
     */
    private Boolean unavailable = false;
    /**
     * Read by FirmwareUpgradeListener at long-press time to decide whether the upgrade dialog
     * appears.
     */
    Boolean updateAvailable = false;
    /**
     * Set when a touch on the slider starts and cleared one second after release; bind skips
     * moving the thumb while it is set.
     */
    private Boolean sliderDragging = false;
    /**
     * Copied from the device on each bind. The handlers test them MQTT first, then LAN, then
     * cloud, so a device with several flags set is reached only over the first.
     */
    Boolean viaMqtt = false;
    Boolean viaLan = false;
    Boolean viaCloud = false;
    /**
     * Power and energy share one line of text, so each of their cases reprints both values.
     */
    private double power = 0.0;
    private double energy = 0.0;
    /**
     * Last brightness, 0 to 100, from a status message; the step buttons change it locally before
     * sending, so quick presses stack, e.g. 50, 40, 30 before any status returns.
     */
    private int brightness = 0;

    // UI elements
    private TextView nameText;
    private TextView powerText;
    private TextView temperatureText;
    private TextView ipText;
    private TextView firmwareText;
    private TextView input1Text;
    private TextView descriptionText;
    private Button toggleButton;
    private Button brightnessUpButton;
    private Button brightnessDownButton;
    private ImageView iconView;
    private SeekBar brightnessSlider;
    private TextView brightnessPercentText;

    /**
     * The login and password are captured by the listeners below and sent with every LAN request
     * and firmware update.
     */
    public DeviceViewHolder3(View itemView, Context context, String login, String password) {
        super(itemView);

        // Initialize UI elements
        nameText = itemView.findViewById(R.id.name);
        powerText = itemView.findViewById(R.id.power);
        TextView energyText = itemView.findViewById(R.id.energy); // may be unused
        temperatureText = itemView.findViewById(R.id.temperature);
        ipText = itemView.findViewById(R.id.ip);
        TextView mac = itemView.findViewById(R.id.mac); // may be unused
        firmwareText = itemView.findViewById(R.id.fw);
        input1Text = itemView.findViewById(R.id.input1_label);
        descriptionText = itemView.findViewById(R.id.description);
        toggleButton = itemView.findViewById(R.id.button3);
        brightnessUpButton = itemView.findViewById(R.id.button2);
        brightnessDownButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        brightnessSlider = itemView.findViewById(R.id.sliderBrightness);
        brightnessPercentText = itemView.findViewById(R.id.brightnessProcent);

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // no-op
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release at 0 is sent as 1, so the slider never turns the light off; only the
                // toggle does.
                int value = brightnessSlider.getProgress();
                if (value == 0) {
                    value = 1;
                }
                // The MQTT payload also asks the light to turn on, while the LAN request carries
                // only the brightness.
                if (viaMqtt) {
                    MainActivity.publishMqtt(
                            "{\"turn\": \"on\", \"brightness\": " + value + "}",
                            "shellies/" + deviceId + "/light/0/set");
                } else if (viaLan) {
                    String url = "http://" + ipAddress + "/light/0?brightness=" + value;
                    MainActivity.sendAuthenticatedGet(context, url, login, password);
                } else if (viaCloud) {
                    // nothing is sent for cloud devices
                }
                // While sliderDragging is true, bind leaves the thumb alone. Clearing it one
                // second after the command keeps status messages in that second from moving
                // the thumb.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sliderDragging = false;
                    }
                }, 1000);
            }
        });

        // Opens LoginFragment for this device's IP and credentials in R.id.container, pushed on
        // the back stack so Back returns to the list. The context must be an AppCompatActivity for
        // the cast to hold. Returning false leaves the long press unconsumed.
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                androidx.fragment.app.Fragment fragment = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("ip", ipAddress);
                args.putString("httpLogin", login);
                args.putString("httpPassword", password);
                fragment.setArguments(args);

                AppCompatActivity activity = (AppCompatActivity) context;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress));
                context.startActivity(browse);
                return false;
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!unavailable) {
                    // Sends a toggle rather than an explicit on or off, so the result depends on
                    // the light's current state, not on the button label.
                    if (viaMqtt) {
                        MainActivity.publishMqtt(
                                "{\"turn\": \"toggle\"}",
                                "shellies/" + deviceId + "/light/0/set");
                    } else if (viaLan) {
                        String url = "http://" + ipAddress + "/light/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (viaCloud) {
                        // nothing is sent for cloud devices
                    }
                }
            }
        });

        brightnessDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unavailable) {
                    // Steps down by 10 and clamps at 1, never 0; e.g. 5 becomes -5 and is sent as
                    // 1.
                    brightness -= 10;
                    if (brightness < 1) {
                        brightness = 1;
                    }
                    if (viaMqtt) {
                        MainActivity.publishMqtt(
                                "{\"brightness\": " + brightness + "}",
                                "shellies/" + deviceId + "/light/0/set");
                    } else if (viaLan) {
                        String url = "http://" + ipAddress + "/light/0?brightness=" + brightness;
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (viaCloud) {
                        // nothing is sent for cloud devices
                    }
                }
            }
        });

        brightnessUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unavailable) {
                    // Steps up by 10 and clamps at 100; e.g. 95 becomes 105 and is sent as 100.
                    brightness += 10;
                    if (brightness > 100) {
                        brightness = 100;
                    }
                    if (viaMqtt) {
                        MainActivity.publishMqtt(
                                "{\"brightness\": " + brightness + "}",
                                "shellies/" + deviceId + "/light/0/set");
                    } else if (viaLan) {
                        String url = "http://" + ipAddress + "/light/0?brightness=" + brightness;
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (viaCloud) {
                        // nothing is sent for cloud devices
                    }
                }
            }
        });

        // The listener keeps a reference to the holder, so it sees updateAvailable and the
        // addresses as of the press, not as of construction.
        firmwareText.setOnLongClickListener(new FirmwareUpgradeListener(this, context, login, password));
    }

    /**
     * Walks every parameter entry and ignores keys it does not match. Power and energy are zeroed
     * first so the power line never shows the previous device's figures. Because each power or
     * energy case rewrites the whole line, the final text is right whatever order the map yields.
     */
    public void bind(Device device, Context context) {
        power = 0;
        energy = 0;
        Map<String, String> parameters = device.getParameters();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            switch (key) {
                // Both status keys carry the same JSON. A missing brightness or ison throws
                // JSONException, which is printed and skipped. If only ison is missing, brightness
                // has already been updated but the label and slider have not.
                case "light/0/status":
                case "white/0/status":
                    try {
                        JSONObject json = new JSONObject(value);
                        brightness = json.getInt("brightness");
                        Boolean isOn = json.getBoolean("ison");
                        toggleButton.setText(isOn ? "ON" : "OFF");
                        brightnessPercentText.setText(String.format(Locale.getDefault(), "%d%%", brightness));
                        // While the user drags, the thumb stays where the finger put it and only
                        // the percent label follows the device.
                        if (!sliderDragging) {
                            brightnessSlider.setProgress(brightness);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "light/0/power":
                    power = Double.parseDouble(value);
                    powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "light/0/energy":
                    // reported in watt-minutes, shown in kWh
                    energy = Double.parseDouble(value) / 60000;
                    powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "overload":
                    // Only "1" turns the power text red; any other value counts as normal.
                    if ("1".equals(value)) {
                        powerText.setTextColor(Color.RED);
                    } else {
                        powerText.setTextColor(Color.DKGRAY);
                    }
                    break;
                case "temperature":
                    temperatureText.setText(value + " \u00B0C");
                    break;
                case "overtemperature":
                    // Here the test is reversed: only "0" counts as normal, so an unexpected value
                    // shows red.
                    if (value.equals("0")) {
                        temperatureText.setTextColor(Color.WHITE);
                    } else {
                        temperatureText.setTextColor(Color.RED);
                    }
                    break;
            }
        }

        // The tag is chosen MQTT, then CLOUD, then LAN, which differs from the command order,
        // where LAN is tried before cloud.
        if (device.getMqttDevice()) {
            nameText.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            nameText.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            nameText.setText(device.getName() + " [LAN]");
        }

        deviceId = device.getName();
        ipText.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        firmwareText.setText("FW: " + device.getFwVersion());

        // Red firmware text marks that a long press on it will offer the upgrade dialog.
        if (device.getNewFw()) {
            updateAvailable = true;
            firmwareText.setTextColor(Color.RED);
        } else {
            updateAvailable = false;
            firmwareText.setTextColor(Color.BLACK);
        }

        // An empty label falls back to the generic input 1 string resource.
        if (!"".equals(device.getInput1())) {
            input1Text.setText(device.getInput1());
        } else {
            input1Text.setText(context.getString(R.string.input_1));
        }

        if (!"".equals(device.getDescription())) {
            descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        deviceId = device.getName();
        // The LAN handlers, the web page and the login fragment all read this stored IP.
        ipAddress = device.getIp();

        // Availability comes from the input 1 enabled flag. The buttons stay clickable but are
        // guarded by unavailable and turn red; the slider is disabled outright.
        unavailable = !device.getInput1Enabled();
        if (unavailable) {
            toggleButton.setTextColor(Color.RED);
            brightnessDownButton.setTextColor(Color.RED);
            brightnessUpButton.setTextColor(Color.RED);
            brightnessSlider.setEnabled(false);
        } else {
            toggleButton.setTextColor(Color.BLACK);
            brightnessDownButton.setTextColor(Color.BLACK);
            brightnessUpButton.setTextColor(Color.BLACK);
            brightnessSlider.setEnabled(true);
        }

        // Reassigned on every bind so a recycled row stops using the previous device's transport.
        this.viaMqtt = device.getMqttDevice() ? true : false;
        this.viaLan = device.getLanDevice() ? true : false;
        this.viaCloud = device.getCloudDevice() ? true : false;
    }

    /**
     * Shows a confirmation dialog only when the bound device reports new firmware; otherwise the
     * long press does nothing. Cancel closes the dialog without action.
     */
    static class FirmwareUpgradeListener implements View.OnLongClickListener {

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
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));
                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // no-op
                    }
                });
                builder.create().show();
            }
            return false;
        }
    }

    /**
     * Reads the holder's ID, IP and flags when the user confirms, so the update targets the device
     * bound at that moment.
     */
    static class UpgradeConfirmListener implements DialogInterface.OnClickListener {

        final FirmwareUpgradeListener firmwareUpgradeListener;

        UpgradeConfirmListener(FirmwareUpgradeListener listener) {
            this.firmwareUpgradeListener = listener;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            String deviceId = this.firmwareUpgradeListener.holder.deviceId;
            String ip = this.firmwareUpgradeListener.holder.ipAddress;
            FirmwareUpgradeListener listener = this.firmwareUpgradeListener;
            Context context = listener.context;
            Boolean viaMqtt = listener.holder.viaMqtt;
            Boolean viaLan = listener.holder.viaLan;
            Boolean viaCloud = listener.holder.viaCloud;
            // All three flags are passed along, and MainActivity.startFirmwareUpdate decides how
            // to reach the device.
            MainActivity.startFirmwareUpdate(deviceId, ip, context, viaMqtt, viaLan, viaCloud, listener.login, listener.password);
        }
    }
}
