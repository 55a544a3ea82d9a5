/*
 * Holds the views of one power-meter row and wires their gestures. The constructor looks up the
 * views and attaches the handlers once. bind copies a Device's parameters, name, address, firmware
 * state and transport flags into the views and into package-visible fields. The handlers read
 * those fields when triggered, so they act on the device most recently bound. A long press on the
 * name opens LoginFragment, a long press on the icon opens the device's web page, the button
 * toggles relay 0, and a long press on the firmware label may offer an upgrade.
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

import java.util.Map;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class PowerMeterViewHolder extends RecyclerView.ViewHolder {
    /**
     * Both start empty and are filled by bind; the click handlers and the upgrade listeners read
     * them.
     */
    String deviceId = "";
    String ipAddress = "";
    private TextView nameView;
    private TextView temperatureView;
    private TextView ipView;
    private TextView fwView;
    private TextView input1LabelView;
    private TextView descriptionView;
    private Button relayButton;
    /**
     * Package-visible because MeterFirmwareListener and MeterUpgradeConfirmListener read this and
     * the mode flags.
     */
    Boolean fwUpdateAvailable;
    private Boolean disabled;
    private ImageView iconView;
    Boolean mqttMode;
    Boolean lanMode;
    Boolean cloudMode;

    public PowerMeterViewHolder(View itemView, Context context, String httpLogin, String httpPassword)
    {
        super(itemView);
        // Defaults before the first bind: the button is enabled but no transport flag is set, so a
        // press sends nothing.
        disabled = false;
        fwUpdateAvailable = false;
        mqttMode = false;
        lanMode = false;
        cloudMode = false;
        nameView = itemView.findViewById(R.id.name);
        TextView powerView = itemView.findViewById(R.id.power);
        TextView energyView = itemView.findViewById(R.id.energy);
        temperatureView = itemView.findViewById(R.id.temperature);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        fwView = itemView.findViewById(R.id.fw);
        input1LabelView = itemView.findViewById(R.id.input1_label);
        descriptionView = itemView.findViewById(R.id.description);
        relayButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Fragment fragment = new LoginFragment();
                Bundle extras = new Bundle();
                extras.putString("ip", ipAddress);
                extras.putString("httpLogin", httpLogin);
                extras.putString("httpPassword", httpPassword);
                fragment.setArguments(extras);
                // The cast requires the context to be an AppCompatActivity. The login fragment
                // replaces the container content, and Back returns to the list.
                FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }
        });
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the device's own HTTP page in whatever app handles the URL.
                Uri uri = Uri.parse("http://" + ipAddress);
                Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(openUrl);
                return false;
            }
        });
        relayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only when the device's input1Enabled is true, because disabled
                // holds its inverse.
                if(disabled == false) {
                    // MQTT takes precedence over LAN when both flags are set. For example,
                    // deviceId "abc" publishes "toggle" to "shellies/abc/relay/0/command".
                    if (mqttMode) {
                        String payload = "toggle";
                        String topic_name = "shellies/" + deviceId + "/relay/0/command";
                        MainActivity.publishMqtt(payload, topic_name);
                    } else if (lanMode) {
                        // In LAN mode the relay is toggled through the device's HTTP endpoint,
                        // using the stored credentials.
                        String url = "http://" + ipAddress + "/relay/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloudMode) {

                    }
                }
            }
        });
        fwView.setOnLongClickListener(new MeterFirmwareListener(PowerMeterViewHolder.this, context, httpLogin, httpPassword));
    }

    public void bind(Device device, Context context) {
        // Only the relay, temperature and overtemperature keys change views, and each key touches
        // a different view, so iteration order does not matter.
        for (Map.Entry<String, String> entry: device.getParameters().entrySet()) {
            double power;
            String key = entry.getKey();
            String value = entry.getValue();

            switch (key) {
                case "relay/0":
                    relayButton.setText(value);
                    break;
                case "relay/0/power":
                    power = Double.parseDouble(value);
                    break;
                case "overtemperature":
                    // Any value other than "0" counts as overheating and turns the temperature
                    // text red.
                    if(value.equals("0")) {
                        temperatureView.setTextColor(Color.WHITE);
                    } else {
                        temperatureView.setTextColor(Color.RED);
                    }
                    break;
                case "temperature":
                    // For example, "45.3" is shown as "45.3 °C".
                    temperatureView.setText(value + " " + "\u00B0C");
                    break;
                default:
                    break;
            }
        }
        // The name suffix checks MQTT, then cloud, then LAN, an order that differs from the
        // button's MQTT-then-LAN priority. If no flag is set, the name text is left unchanged.
        if(device.getMqttDevice()) {
            nameView.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            nameView.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            nameView.setText(device.getName() + " [LAN]");
        }
        deviceId = device.getName();
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        fwView.setText("FW: " + device.getFwVersion());
        if(device.getNewFw()) {
            fwUpdateAvailable = true;
            fwView.setTextColor(Color.RED);
        } else {
            fwUpdateAvailable = false;
            fwView.setTextColor(Color.BLACK);
        }
        // An empty input name falls back to the localized default label.
        if(!device.getInput1().equals("")) {
            input1LabelView.setText(device.getInput1());
        } else {
            input1LabelView.setText(context.getString(R.string.input_1));
        }

        // An empty description hides the view; otherwise it shows with the localized prefix.
        if(!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        deviceId = device.getName();
        ipAddress = device.getIp();
        // When input1 is disabled, the button turns red and presses are ignored.
        disabled = !device.getInput1Enabled();
        if(disabled) {
            relayButton.setTextColor(Color.RED);
        } else {
            relayButton.setTextColor(Color.BLACK);
        }
        // Reassigned on every bind so that the button and the upgrade listeners use this device's
        // transport.
        mqttMode = device.getMqttDevice() ? Boolean.TRUE : Boolean.FALSE;
        lanMode = device.getLanDevice() ? Boolean.TRUE : Boolean.FALSE;
        cloudMode = device.getCloudDevice() ? Boolean.TRUE : Boolean.FALSE;
    }
}
