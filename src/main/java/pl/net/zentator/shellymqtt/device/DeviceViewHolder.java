/*
 * Shows one device's state in a list row and turns taps on that row into device actions. bind
 * copies a Device's parameter map and flags into the views and into instance fields. The click
 * listeners set up in the constructor, and the firmware dialog listeners, read those fields only
 * when they fire, so they always act on whichever device was bound last. Network work is handed to
 * static MainActivity helpers: MQTT publishing, authenticated HTTP GETs and firmware updates.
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
import androidx.fragment.app.FragmentManager;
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

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameView;
    private final TextView powerView;
    private final TextView temperatureView;
    private final ImageView iconView;

    String deviceId = "";
    String ipAddress = "";

    /**
     * These flags start at false rather than null, so unboxing them in the listeners is safe even
     * before bind. Each bind call overwrites all of them.
     */
    private Boolean offline = false;
    Boolean fwUpdateAvailable = false;

    Boolean viaMqtt = false;
    Boolean viaLan = false;
    Boolean viaCloud = false;

    private final TextView ipView;
    private final TextView fwView;

    private final TextView input1LabelView;
    private final TextView descriptionView;

    private final Button relayButton;

    private final TextView extSensorsView;

    /**
     * power and energy are reset in bind, so a reused holder shows none of the previous device's.
     */
    private double power = 0;
    private double energy = 0;

    /**
     * The credentials and context are captured by the listeners for the life of the holder. The
     * device-specific values come from fields that bind refreshes.
     */
    public DeviceViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        powerView = itemView.findViewById(R.id.power);
        TextView energyView = itemView.findViewById(R.id.energy);
        temperatureView = itemView.findViewById(R.id.temperature);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        fwView = itemView.findViewById(R.id.fw);
        input1LabelView = itemView.findViewById(R.id.input1_label);
        descriptionView = itemView.findViewById(R.id.description);
        relayButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        extSensorsView = itemView.findViewById(R.id.ext_sensors);
        // Hidden by default; only an ext_temperatures entry with one to three sensors makes it
        // visible again.
        extSensorsView.setVisibility(View.GONE);

        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Fragment fragment = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("ip", ipAddress);
                args.putString("httpLogin", httpLogin);
                args.putString("httpPassword", httpPassword);
                fragment.setArguments(args);
                // The cast requires the context to be an AppCompatActivity. The login screen
                // replaces R.id.container and is added to the back stack, so pressing back returns
                // to the list.
                FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress));
                context.startActivity(browserIntent);
                return false;
            }
        });

        relayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // offline is set in bind when input 1 is disabled, and a press is then silently
                // ignored.
                if (offline) {
                    return;
                }

                // MQTT wins over LAN when both flags are set. For example, deviceId "shelly1-AB"
                // publishes "toggle" to "shellies/shelly1-AB/relay/0/command".
                if (viaMqtt) {
                    MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/relay/0/command");
                } else if (viaLan) {
                    String url = "http://" + ipAddress + "/relay/0?turn=toggle";
                    MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                } else if (viaCloud) {
                    // no toggle action for cloud devices
                }
            }
        });

        // The listener keeps a reference to this holder, not a copy of its fields, so it sees the
        // state from the latest bind.
        fwView.setOnLongClickListener(new FirmwareUpgradeListener(this, context, httpLogin, httpPassword));
    }

    /**
     * Called on each (re)use of the holder. Every field the listeners read is reassigned here, so
     * stale state from a previously shown device does not leak into actions.
     */
    public void bind(Device device, Context context) {
        power = 0;
        energy = 0;
        extSensorsView.setVisibility(View.GONE);
        // Entries arrive in the map's iteration order, and keys not listed below are ignored.
        for (Map.Entry<String, String> parameter : device.getParameters().entrySet()) {
            String parameterName = parameter.getKey();
            String parameterValue = parameter.getValue();
            switch (parameterName) {
                case "relay/0/energy":
                    // convert the reported value to kWh
                    energy = Double.parseDouble(parameterValue) / 60000.0;
                    // Both the energy and power cases rewrite the whole line from the current
                    // pair. Whichever entry comes last, the final text therefore shows both
                    // values.
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "relay/0/power":
                    power = Double.parseDouble(parameterValue);
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "relay/0":
                    relayButton.setText(parameterValue);
                    break;
                case "temperature":
                    temperatureView.setText(parameterValue + " °C");
                    break;
                case "overtemperature":
                    // Only the exact string "0" gives white; any other value turns the temperature
                    // red.
                    if (parameterValue.equals("0")) {
                        temperatureView.setTextColor(Color.WHITE);
                    } else {
                        temperatureView.setTextColor(Color.RED);
                    }
                    break;
                case "ext_temperatures":
                    JSONObject root = null;
                    try {
                        root = new JSONObject(parameterValue);
                        // Sensors are read from keys "0", "1" and "2", each holding a "tC" value.
                        // For example, {"0":{"tC":21.5}} shows "EXT: 21.5°C". An empty object or
                        // more than three entries hides the view.
                        switch (root.length()) {
                            case 1:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C",
                                        root.getJSONObject("0").getDouble("tC")));
                                break;
                            case 2:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C / %.1f°C",
                                        root.getJSONObject("0").getDouble("tC"),
                                        root.getJSONObject("1").getDouble("tC")));
                                break;
                            case 3:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f°C / %.1f°C / %.1f°C",
                                        root.getJSONObject("0").getDouble("tC"),
                                        root.getJSONObject("1").getDouble("tC"),
                                        root.getJSONObject("2").getDouble("tC")));
                                break;
                            default:
                                extSensorsView.setVisibility(View.GONE);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        // MQTT takes precedence over CLOUD, which takes precedence over LAN, for the name suffix.
        if (device.getMqttDevice()) {
            nameView.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            nameView.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            nameView.setText(device.getName() + " [LAN]");
        }

        deviceId = device.getName();
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        fwView.setText("FW: " + device.getFwVersion());

        // fwUpdateAvailable gates the firmware dialog, and the red text colour signals the same
        // state to the user.
        if (device.getNewFw()) {
            fwUpdateAvailable = true;
            fwView.setTextColor(Color.RED);
        } else {
            fwUpdateAvailable = false;
            fwView.setTextColor(Color.BLACK);
        }

        // An empty input name falls back to the localized default label.
        if (!"".equals(device.getInput1())) {
            input1LabelView.setText(device.getInput1());
        } else {
            input1LabelView.setText(context.getString(R.string.input_1));
        }

        if (!"".equals(device.getDescription())) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        deviceId = device.getName();
        ipAddress = device.getIp();

        // The relay label turns red and taps are ignored while input 1 is disabled.
        if (!device.getInput1Enabled()) {
            offline = true;
            relayButton.setTextColor(Color.RED);
        } else {
            offline = false;
            relayButton.setTextColor(Color.BLACK);
        }

        // The three flags are set independently. The relay button and the firmware update both
        // receive or apply them with MQTT-first precedence.
        if (device.getMqttDevice()) {
            viaMqtt = true;
        } else {
            viaMqtt = false;
        }

        if (device.getLanDevice()) {
            viaLan = true;
        } else {
            viaLan = false;
        }

        if (device.getCloudDevice()) {
            viaCloud = true;
        } else {
            viaCloud = false;
        }
    }

    /**
     * Opens a confirmation dialog on a long press of the firmware text, but only when bind flagged
     * a newer firmware.
     */
    static class FirmwareUpgradeListener implements View.OnLongClickListener {
        final DeviceViewHolder viewHolder;
        final Context context;
        final String httpLogin;
        final String httpPassword;

        FirmwareUpgradeListener(DeviceViewHolder viewHolder, Context context, String httpLogin, String httpPassword) {
            this.viewHolder = viewHolder;
            this.context = context;
            this.httpLogin = httpLogin;
            this.httpPassword = httpPassword;
        }

        @Override
        public boolean onLongClick(View v) {
            // With no update flagged, nothing happens; false is returned in both cases.
            if (viewHolder.fwUpdateAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));
                builder.setPositiveButton(
                        context.getString(R.string.upgrade_fw),
                        new UpgradeConfirmListener(this)
                );
                // The empty handler just lets the dialog button dismiss the dialog.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog upgradeFwDialog = builder.create();
                upgradeFwDialog.show();
            }

            return false;
        }
    }

    /**
     * Starts the firmware update when the dialog's positive button is pressed.
     */
    static class UpgradeConfirmListener implements DialogInterface.OnClickListener {
        final FirmwareUpgradeListener listener;

        UpgradeConfirmListener(FirmwareUpgradeListener firmwareUpgradeListener) {
            this.listener = firmwareUpgradeListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Values are read from the holder at confirm time. If the row was rebound while the
            // dialog was open, the update targets the newly bound device.
            String upgradeDeviceId = listener.viewHolder.deviceId;
            String upgradeIpAddress = listener.viewHolder.ipAddress;
            Context context = listener.context;
            Boolean upgradeViaMqtt = listener.viewHolder.viaMqtt;
            Boolean upgradeViaLan = listener.viewHolder.viaLan;
            Boolean upgradeViaCloud = listener.viewHolder.viaCloud;

            MainActivity.startFirmwareUpdate(upgradeDeviceId, upgradeIpAddress, context, upgradeViaMqtt, upgradeViaLan, upgradeViaCloud, listener.httpLogin, listener.httpPassword);
        }
    }
}
