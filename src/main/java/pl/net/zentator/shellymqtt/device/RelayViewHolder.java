/*
 * Holds the views of one relay row and wires their gestures. The constructor finds the views and
 * attaches the handlers once. bind copies a Device's input state, relay text, external
 * temperatures, firmware state, address and transport flags into the views and into
 * package-visible fields. The handlers read those fields when triggered, so they follow the device
 * most recently bound. A long press on the name opens LoginFragment with the IP and credentials, a
 * long press on the icon opens the device's web page, the button toggles relay 0, and a long press
 * on the firmware label may offer an upgrade via FirmwareUpgradeListener.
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

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class RelayViewHolder extends RecyclerView.ViewHolder {
    /**
     * Empty until bind runs; the click handlers and UpgradeConfirmListener read both.
     */
    String deviceId = "";
    String ipAddress = "";
    private TextView nameView;
    private TextView modeView;
    private TextView fwView;
    private TextView ipView;
    private TextView input1LabelView;
    private TextView descriptionView;
    private Button relayButton;
    /**
     * Package-visible so that FirmwareUpgradeListener and UpgradeConfirmListener can read this and
     * the three mode flags.
     */
    Boolean fwUpdateAvailable;
    private Boolean disabled;
    private ImageView iconView;
    Boolean mqttMode;
    Boolean lanMode;
    Boolean cloudMode;
    private TextView extSensorsView;

    public RelayViewHolder(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);
        // Before the first bind no transport flag is set, so a button press sends nothing.
        disabled = false;
        fwUpdateAvailable = false;
        mqttMode = false;
        lanMode = false;
        cloudMode = false;
        nameView = itemView.findViewById(R.id.name);
        modeView = itemView.findViewById(R.id.mode);
        fwView = itemView.findViewById(R.id.fw);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        input1LabelView = itemView.findViewById(R.id.input1_label);
        descriptionView = itemView.findViewById(R.id.description);
        relayButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        extSensorsView = itemView.findViewById(R.id.ext_sensors);
        // Hidden until bind finds sensor data for the device.
        extSensorsView.setVisibility(View.GONE);
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Fragment fragment = new LoginFragment();
                Bundle extras = new Bundle();
                extras.putString("ip", ipAddress);
                extras.putString("httpLogin", httpLogin);
                extras.putString("httpPassword", httpPassword);
                fragment.setArguments(extras);
                // The context must be an AppCompatActivity for this cast. The transaction is added
                // to the back stack so that Back returns to the list.
                FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }
        });
        fwView.setOnLongClickListener(new FirmwareUpgradeListener(RelayViewHolder.this, context, httpLogin, httpPassword));
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the device's HTTP page in whatever app handles the URL.
                Uri uri = Uri.parse("http://" + ipAddress);
                Intent openUrl = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(openUrl);
                return false;
            }
        });
        relayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // disabled is the inverse of the device's input1Enabled. The button sends commands
                // only when input1Enabled is true, and the button text turns red when it won't.
                if(disabled == false) {
                    // MQTT wins over LAN when both flags are set. For example, deviceId "abc"
                    // publishes "toggle" to "shellies/abc/relay/0/command".
                    if (mqttMode) {
                        String payload = "toggle";
                        String topic_name = "shellies/" + deviceId + "/relay/0/command";
                        MainActivity.publishMqtt(payload, topic_name);
                    } else if (lanMode) {
                        // LAN mode toggles relay 0 through the device's HTTP endpoint, using the
                        // stored credentials.
                        String url = "http://" + ipAddress + "/relay/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloudMode) {

                    }
                }
            }
        });
    }

    public void bind(Device device, Context context)
    {
        // External sensors stay hidden unless this device reports them.
        extSensorsView.setVisibility(View.GONE);
        // Only input/0, relay/0 and ext_temperatures change views; other keys fall through to
        // default.
        for (Map.Entry<String, String> entry: device.getParameters().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            switch (key) {
                case "input/0":
                    // Only the exact value "0" reads as off; any other value shows the "on" text.
                    if(value.equals("0")) {
                        modeView.setText(context.getString(R.string.input_off));
                    } else {
                        modeView.setText(context.getString(R.string.input_on));
                    }
                    break;
                case "relay/0":
                    relayButton.setText(value);
                    break;
                case "ext_temperatures":
                    try {
                        JSONObject temp_sensors = new JSONObject(value);
                        // The value is a JSON object keyed "0", "1" and "2", each entry holding a
                        // tC reading. For example, {"0":{"tC":21.46}} shows "EXT: 21.5°C", with
                        // the decimal separator taken from the default locale.
                        switch (temp_sensors.length()) {
                            case 1:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f\u00B0C", temp_sensors.getJSONObject("0").getDouble("tC")));
                                break;
                            case 2:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f\u00B0C / %.1f\u00B0C", temp_sensors.getJSONObject("0").getDouble("tC"), temp_sensors.getJSONObject("1").getDouble("tC")));
                                break;
                            case 3:
                                extSensorsView.setVisibility(View.VISIBLE);
                                extSensorsView.setText(String.format(Locale.getDefault(), "EXT: %.1f\u00B0C / %.1f\u00B0C / %.1f\u00B0C", temp_sensors.getJSONObject("0").getDouble("tC"), temp_sensors.getJSONObject("1").getDouble("tC"), temp_sensors.getJSONObject("2").getDouble("tC")));
                                break;
                            // Zero sensors, or more than three, hide the view.
                            default:
                                extSensorsView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // When the JSON can't be parsed, the sensor view stays hidden.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        // The suffix checks MQTT, then cloud, then LAN. If no flag is set, the name text is left
        // as it was.
        if(device.getMqttDevice()) {
            nameView.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            nameView.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            nameView.setText(device.getName() + " [LAN]");
        }
        fwView.setText("FW: " + device.getFwVersion());
        // Sets the flag FirmwareUpgradeListener checks, and marks available updates in red.
        if(device.getNewFw()) {
            fwUpdateAvailable = true;
            fwView.setTextColor(Color.RED);
        } else {
            fwUpdateAvailable = false;
            fwView.setTextColor(Color.BLACK);
        }
        // An empty input name falls back to the literal label "input 1".
        if(!device.getInput1().equals("")) {
            input1LabelView.setText(device.getInput1());
        } else {
            input1LabelView.setText("input 1");
        }
        // An empty description hides its view; otherwise it shows with the localized prefix.
        if(!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        deviceId = device.getName();
        ipAddress = device.getIp();
        // The button is disabled exactly when the device reports input1 as not enabled.
        disabled = !device.getInput1Enabled();
        if(disabled) {
            relayButton.setTextColor(Color.RED);
        } else {
            relayButton.setTextColor(Color.BLACK);
        }
        // Reassigned on every bind so that the button and UpgradeConfirmListener use this device's
        // transport.
        mqttMode = device.getMqttDevice() ? Boolean.TRUE : Boolean.FALSE;
        lanMode = device.getLanDevice() ? Boolean.TRUE : Boolean.FALSE;
        cloudMode = device.getCloudDevice() ? Boolean.TRUE : Boolean.FALSE;
    }
}
