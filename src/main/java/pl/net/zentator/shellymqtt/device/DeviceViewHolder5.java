/*
 * A RecyclerView row for a device with two relays and two inputs. The constructor looks up the
 * views and attaches the listeners once. bind copies a Device's parameters into the views and
 * stores its name, IP address, relay-disabled flags and connection-mode flags in fields. The
 * listeners read those fields when they fire, so they always act on the device bound most
 * recently. A relay tap sends a toggle over MQTT or as an authenticated HTTP GET. Long presses
 * open a login fragment, the device's web page, or a firmware-upgrade dialog whose confirm button
 * starts an update for the bound device.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class DeviceViewHolder5 extends RecyclerView.ViewHolder {
    /**
     * Set from the device name in bind and used as the MQTT topic segment and the firmware-update
     * id. It is empty until the first bind.
     */
    String deviceId = "";
    /**
     * Set in bind and used as the host for the relay GET requests, the web page, the login
     * fragment and firmware updates.
     */
    String ipAddress = "";
    private TextView deviceName;
    private TextView mode;
    private TextView mode2;
    private TextView firmwareVersion;
    private TextView adcView;
    private TextView ipView;
    private TextView input1Label;
    private TextView input2Label;
    private TextView descriptionView;
    private Button relay0Button;
    private Button relay1Button;
    private ImageView icon;
    private TextView extSensorsView;
    /**
     * True when the device's matching input is disabled. The click handler then does nothing, and
     * bind paints the button red.
     */
    private Boolean relay0Disabled = false;
    private Boolean relay1Disabled = false;
    /**
     * Read by UpgradeLongClickListener. Every bind sets it, so a recycled
     * row never keeps another device's state.
     */
    Boolean firmwareUpgradeAvailable = false;
    /**
     * Copied from the device at the end of bind. More than one can be true; the relay handlers
     * check MQTT before LAN.
     */
    Boolean mqttMode = false;
    Boolean lanMode = false;
    Boolean cloudMode = false;

    /**
     * Runs once per holder. The listeners keep the context and credentials for the holder's
     * lifetime but read the device fields only when pressed, so they follow every rebind.
     */
    public DeviceViewHolder5(View itemView, final Context context, final String httpLogin, final String httpPassword) {
        super(itemView);

        deviceName = itemView.findViewById(R.id.name);
        mode = itemView.findViewById(R.id.mode);
        mode2 = itemView.findViewById(R.id.mode2);
        firmwareVersion = itemView.findViewById(R.id.fw);
        adcView = itemView.findViewById(R.id.adc);
        // Hidden here and at the start of each bind; only an adc/0 or ext_temperatures parameter
        // makes these views visible.
        adcView.setVisibility(View.GONE);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        input1Label = itemView.findViewById(R.id.input1_label);
        input2Label = itemView.findViewById(R.id.input2_label);
        descriptionView = itemView.findViewById(R.id.description);
        relay0Button = itemView.findViewById(R.id.button1);
        relay1Button = itemView.findViewById(R.id.button2);
        icon = itemView.findViewById(R.id.icon);
        extSensorsView = itemView.findViewById(R.id.ext_sensors);
        extSensorsView.setVisibility(View.GONE);

        deviceName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                // Replaces the content of R.id.container with a LoginFragment that receives the IP
                // and credentials, and adds it to the back stack so Back returns to the list. The
                // cast requires the context to be an AppCompatActivity.
                Fragment fragment = new LoginFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ip", ipAddress);
                arguments.putString("httpLogin", httpLogin);
                arguments.putString("httpPassword", httpPassword);
                fragment.setArguments(arguments);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // The listener holds this holder, so it checks firmwareUpgradeAvailable at press time
        // rather than at construction.
        firmwareVersion.setOnLongClickListener(new UpgradeLongClickListener(this, context, httpLogin, httpPassword));
        // Long click on the icon opens the device's web page
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress));
                context.startActivity(intent);
                return false;
            }
        });
        relay0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while relay 0 is disabled. In MQTT mode "toggle" is published
                // to shellies/<deviceId>/relay/0/command; otherwise in LAN mode
                // /relay/0?turn=toggle is requested with the stored credentials.
                if (!relay0Disabled) {
                    if (mqttMode) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/relay/0/command");
                    } else if (lanMode) {
                        MainActivity.sendAuthenticatedGet(context, "http://" + ipAddress + "/relay/0?turn=toggle", httpLogin, httpPassword);
                    } else if (cloudMode) {
                    }
                }
            }
        });
        relay1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as relay 0, for relay 1 and its disabled flag, which follows input 2.
                if (!relay1Disabled) {
                    if (mqttMode) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/relay/1/command");
                    } else if (lanMode) {
                        MainActivity.sendAuthenticatedGet(context, "http://" + ipAddress + "/relay/1?turn=toggle", httpLogin, httpPassword);
                    } else if (cloudMode) {
                    }
                }
            }
        });
    }

    /**
     * Parameters only update the views whose keys they carry, so a relay button or input text with
     * no matching key keeps whatever the previous bind left there. The fields the listeners use
     * are written after the map has been walked.
     */
    public void bind(final Device device, final Context context) {
        adcView.setVisibility(View.GONE);
        extSensorsView.setVisibility(View.GONE);
        Map<String, String> parameters = device.getParameters();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String parameter = entry.getKey();
            String value = entry.getValue();

            switch (parameter) {
                case "relays":
                    // The aggregate relays value is only logged.
                    Log.d("uni relays", value);
                    break;
                case "relay/0":
                    relay0Button.setText(value);
                    break;
                case "relay/1":
                    relay1Button.setText(value);
                    break;
                case "input/0":
                    // Any value other than "0", such as "1", is shown as on.
                    if (value.equals("0")) {
                        mode.setText(context.getString(R.string.input_off));
                    } else {
                        mode.setText(context.getString(R.string.input_on));
                    }
                    break;
                case "input/1":
                    if (value.equals("0")) {
                        mode2.setText(context.getString(R.string.input_off));
                    } else {
                        mode2.setText(context.getString(R.string.input_on));
                    }
                    break;
                case "adc/0":
                    // A value such as "0.5" becomes "ADC: 0.500V", with the decimal separator
                    // taken from the default locale. A non-numeric value makes parseDouble throw a
                    // NumberFormatException, which this switch does not catch.
                    adcView.setText(String.format(Locale.getDefault(), "ADC: %.3fV", Double.parseDouble(value)));
                    adcView.setVisibility(View.VISIBLE);
                    break;
                case "ext_temperatures":
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // The number of keys selects the layout. Sensors must be keyed "0", "1",
                        // "2", each with a tC field; for example, {"0":{"tC":21.44}} shows "EXT:
                        // 21.4°C". Zero keys, or four or more, hide the view.
                        switch (jsonObject.length()) {
                            case 1:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C", jsonObject.getJSONObject("0").getDouble("tC")));
                                break;
                            case 2:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C / %.1f°C",
                                        jsonObject.getJSONObject("0").getDouble("tC"),
                                        jsonObject.getJSONObject("1").getDouble("tC")));
                                break;
                            case 3:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C / %.1f°C / %.1f°C",
                                        jsonObject.getJSONObject("0").getDouble("tC"),
                                        jsonObject.getJSONObject("1").getDouble("tC"),
                                        jsonObject.getJSONObject("2").getDouble("tC")));
                                break;
                            default:
                                extSensorsView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // If parsing fails, or a key is missing, the view keeps its previous text.
                        e.printStackTrace();
                    }
            }
        }
        // MQTT takes precedence over cloud, and cloud over LAN. If none of these is set, the name
        // text is not updated.
        if (device.getMqttDevice()) {
            deviceName.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            deviceName.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            deviceName.setText(device.getName() + " [LAN]");
        }
        // The red colour and the flag are always set together, so the long-press dialog appears
        // only on rows shown in red.
        firmwareVersion.setText("FW: " + device.getFwVersion());
        if (device.getNewFw()) {
            firmwareUpgradeAvailable = true;
            firmwareVersion.setTextColor(Color.RED);
        } else {
            firmwareUpgradeAvailable = false;
            firmwareVersion.setTextColor(Color.BLACK);
        }

        // "".equals is used so that a null name does not throw; a null name is not equal to "" and
        // so goes to setText.
        if (!"".equals(device.getInput1()))
            input1Label.setText(device.getInput1());
        else
            input1Label.setText(context.getString(R.string.input_1));
        if (!"".equals(device.getInput2()))
            input2Label.setText(device.getInput2());
        else
            input2Label.setText(context.getString(R.string.input_2));
        // Here equals is called on the description itself, and an empty one hides the view.
        if (!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else
            descriptionView.setVisibility(View.GONE);
        // Shown as "LAN: <ip> / <mac>".
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        deviceId = device.getName();
        ipAddress = device.getIp();
        // Relay 0 is gated by input 1 and relay 1 by input 2. A disabled input turns the button
        // text red.
        relay0Disabled = !device.getInput1Enabled();
        if (device.getInput1Enabled())
            relay0Button.setTextColor(Color.BLACK);
        else
            relay0Button.setTextColor(Color.RED);
        relay1Disabled = !device.getInput2Enabled();
        if (device.getInput2Enabled())
            relay1Button.setTextColor(Color.BLACK);
        else
            relay1Button.setTextColor(Color.RED);
        // Written last; the click handlers read these flags only when tapped.
        mqttMode = device.getMqttDevice() ? true : false;
        lanMode = device.getLanDevice() ? true : false;
        cloudMode = device.getCloudDevice() ? true : false;
    }

    /**
     * Kept as a separate class holding the holder, context and credentials, so the confirm button
     * can reach them after the dialog opens. When no upgrade is flagged, a long press does
     * nothing.
     */
    static class UpgradeLongClickListener implements View.OnLongClickListener {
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
            if (holder.firmwareUpgradeAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));
                // The confirm listener reads the holder's fields when pressed, not when the dialog
                // opens, so a rebind in between changes which device is updated.
                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeClickListener(this));
                // The cancel button adds no action beyond the dialog closing.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
            // Returns false whether or not the dialog was shown.
            return false;
        }
    }

    /**
     * Collects the holder's deviceId, ipAddress and three mode flags, plus the credentials from
     * the long-click listener, and passes them all to MainActivity.startFirmwareUpdate.
     */
    static class UpgradeClickListener implements DialogInterface.OnClickListener {
        final UpgradeLongClickListener listener;

        UpgradeClickListener(UpgradeLongClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String deviceId = listener.holder.deviceId;
            String ipAddress = listener.holder.ipAddress;
            Context context = listener.context;
            MainActivity.startFirmwareUpdate(deviceId, ipAddress, context,
                    listener.holder.mqttMode, listener.holder.lanMode, listener.holder.cloudMode, listener.httpLogin, listener.httpPassword);
        }
    }
}
