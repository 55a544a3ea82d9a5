/*
 * Drives one dimmable light in a list row: it shows the reported state and turns button and slider
 * input into commands. Each command is published over MQTT to shellies/<deviceId>/light/0/set when
 * the mqtt flag is set, or otherwise sent as an authenticated HTTP GET to /light/0 on the device's
 * ip when lan is set. bind copies the name, ip, transport flags and enabled state into fields that
 * the listeners, created once in the constructor, read at press time. The tracking flag keeps
 * incoming status from moving a slider the user is working, and sendLightState publishes nothing
 * while updating is set.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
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

public class LightViewHolder extends RecyclerView.ViewHolder {
    String deviceId = "";
    String ip = "";
    /**
     * Set in bind when input 1 is not enabled; the toggle and step buttons then ignore clicks, and
     * both sliders are disabled.
     */
    private Boolean disabled = false;
    Boolean updateAvailable = false;
    /**
     * True from the touch on a slider until one second after release; while it is set, bind leaves
     * both slider thumbs where they are.
     */
    private Boolean tracking = false;
    private Boolean isOn = false;
    Boolean mqtt = false;
    Boolean lan = false;
    Boolean cloud = false;
    /**
     * True only while bind handles a parameter, during which sendLightState publishes nothing.
     */
    private Boolean updating = false;
    /**
     * Last power and energy readings, combined into one line by bind.
     */
    private double power = 0;
    private double energy = 0;
    /**
     * Last brightness and colour temperature in kelvin; they start at 50 and 2700 and are
     * overwritten by each status update, by slider release and by the step buttons.
     */
    int brightness = 50;
    int colorTemp = 2700;

    private TextView nameView;
    private TextView powerView;
    private TextView temperatureView;
    private TextView ipView;
    private TextView firmwareView;
    private TextView input1LabelView;
    private TextView descriptionView;
    private Button toggleButton;
    private Button brightnessDownButton;
    private Button brightnessUpButton;
    private ImageView iconView;
    private SeekBar brightnessSlider;
    private SeekBar tempSlider;
    private TextView brightnessValueView;
    private TextView temperatureValueView;

    /**
     * login and password are captured by the HTTP commands, the login screen and the firmware
     * dialog; context must be an AppCompatActivity for the name long-press and is used for every
     * HTTP request.
     */
    public LightViewHolder(View itemView, Context context, String login, String password) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        powerView = itemView.findViewById(R.id.power);
        TextView energyView = itemView.findViewById(R.id.energy);
        temperatureView = itemView.findViewById(R.id.temperature);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        firmwareView = itemView.findViewById(R.id.fw);
        input1LabelView = itemView.findViewById(R.id.input1_label);
        descriptionView = itemView.findViewById(R.id.description);
        toggleButton = itemView.findViewById(R.id.button3);
        brightnessUpButton = itemView.findViewById(R.id.button2);
        brightnessDownButton = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        brightnessSlider = itemView.findViewById(R.id.sliderBrightness);
        tempSlider = itemView.findViewById(R.id.sliderTemp);
        brightnessValueView = itemView.findViewById(R.id.brightnessValue);
        temperatureValueView = itemView.findViewById(R.id.temperatureValue);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A slider at 0 is sent as 1, so the lowest brightness sent from here is 1. Over
                // MQTT the full state, including the current colour temperature, is published;
                // over LAN only the brightness parameter goes in the URL.
                brightness = brightnessSlider.getProgress();
                if (brightness == 0) brightness = 1;
                if (mqtt) {
                    sendLightState();
                } else if (lan) {
                    String url = "http://" + ip + "/light/0?brightness=" + brightness;
                    MainActivity.sendAuthenticatedGet(context, url, login, password);
                } else if (cloud) {
                    //TODO cloud
                }
                // Tracking is cleared one second after the command, so device status echoes in
                // that window do not jump the thumb back.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tracking = false;
                    }
                }, 1000);
            }
        });
        tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress maps linearly onto kelvin: progress 0 gives 2700 K and progress 50
                // gives 50 * 38 + 2700 = 4600 K. bind applies the reverse, so 4600 K puts the
                // thumb back at 50.
                colorTemp = tempSlider.getProgress() * 38 + 2700;
                if (mqtt) {
                    sendLightState();
                } else if (lan) {
                    String url = "http://" + ip + "/light/0?temp=" + colorTemp;
                    MainActivity.sendAuthenticatedGet(context, url, login, password);
                } else if (cloud) {
                    //TODO cloud
                }
                // Same one-second hold on tracking as the brightness slider.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tracking = false;
                    }
                }, 1000);
            }
        });
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens the login screen for the current ip in the container view; the back stack
                // entry lets Back return to the list, and returning false leaves the long click
                // unconsumed.
                Fragment fragment = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("ip", ip);
                args.putString("httpLogin", login);
                args.putString("httpPassword", password);
                fragment.setArguments(args);
                FragmentTransaction transaction = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }
        });
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens the device's own page in a browser at the ip of the last bound device.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(i);
                return false;
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command is a toggle, so the device picks the new state; the button text
                // changes only when the next status arrives through bind.
                if (!disabled) {
                    if (mqtt) {
                        String message = "{\"turn\": \"toggle\"}";
                        String topic = "shellies/" + deviceId + "/light/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ip + "/light/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (cloud) {
                        //TODO cloud
                    }
                }
            }
        });
        brightnessDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    // Steps of 10 are clamped to 1, so 5 becomes -5 and is sent as 1. Only
                    // brightness is sent, without turn or temp. The field changes before sending,
                    // so repeated presses build on each other until bind overwrites it with the
                    // next status.
                    brightness = brightness - 10;
                    if (brightness < 1) brightness = 1;
                    if (mqtt) {
                        String message = "{\"brightness\": " + brightness + "}";
                        String topic = "shellies/" + deviceId + "/light/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ip + "/light/0?brightness=" + brightness;
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (cloud) {
                        //TODO cloud
                    }
                }
            }
        });
        brightnessUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    // Steps of 10 are clamped to 100, so 95 becomes 105 and is sent as 100.
                    brightness = brightness + 10;
                    if (brightness > 100) brightness = 100;
                    if (mqtt) {
                        String message = "{\"brightness\": " + brightness + "}";
                        String topic = "shellies/" + deviceId + "/light/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ip + "/light/0?brightness=" + brightness;
                        MainActivity.sendAuthenticatedGet(context, url, login, password);
                    } else if (cloud) {
                        //TODO cloud
                    }
                }
            }
        });
        // The firmware long-press reads updateAvailable, deviceId, ip and the transport flags from
        // this holder at press time.
        firmwareView.setOnLongClickListener(new UpgradeLongClickListener(this, context, login, password));
    }

    /**
     * Publishes the whole light state in one message, always with turn on: brightness 40 and
     * colorTemp 3460 give {"turn":"on","brightness":40,"temp":3460}. Only the slider releases call
     * it, in MQTT mode.
     */
    private void sendLightState() {
        if (!updating) {
            String message = "{\"turn\":\"on\",\"brightness\":" + brightness + ",\"temp\":" + colorTemp + "}";
            String topic = "shellies/" + deviceId + "/light/0/set";
            MainActivity.publishMqtt(message, topic);
        }
    }

    public void bind(Device device, Context context) {
        power = 0;
        energy = 0;
        Map<String, String> params = device.getParameters();
        // Parameters are applied in the map's iteration order; light/0 and the status keys both
        // set the toggle text, so whichever comes later wins.
        for (Map.Entry<String, String> item : params.entrySet()) {
            String key = item.getKey();
            String value = item.getValue();
            updating = true;
            switch (key) {
                case "temperature":
                    temperatureView.setText(value + " °C");
                    break;
                case "light/0":
                    // light/0 carries the on/off text itself, which is shown as received.
                    toggleButton.setText(value);
                    break;
                case "lights":
                case "light/0/status":
                    JSONObject status;
                    try {
                        // temp, brightness and ison are read in that order. A missing key or bad
                        // JSON is printed and stops the case there, so values read before it stay
                        // applied and the labels are not refreshed.
                        status = new JSONObject(value);
                        colorTemp = status.getInt("temp");
                        brightness = status.getInt("brightness");
                        isOn = status.getBoolean("ison");
                        if (!tracking) {
                            brightnessSlider.setProgress(brightness);
                            // Reverse of the slider formula, truncated: 3460 K gives (3460 - 2700)
                            // / 38 = 20, and 4619 K gives 50.5, so the thumb goes to 50.
                            tempSlider.setProgress((int) ((colorTemp - 2700) / 38.0));
                        }
                        toggleButton.setText(isOn ? "ON" : "OFF");
                        temperatureValueView.setText(String.format(Locale.getDefault(), "%dK", colorTemp));
                        brightnessValueView.setText(String.format(Locale.getDefault(), "%d%%", brightness));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "light/0/power":
                    // Power and energy are kept in fields so each update redraws the line with the
                    // other's last value; both start at 0 in each bind.
                    power = Double.parseDouble(value);
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "light/0/energy":
                    // The raw energy value is divided by 60000 before display: 120000 shows as
                    // 2.00 kWh.
                    energy = Double.parseDouble(value) / 60000;
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
            }
            updating = false;
        }
        // MQTT wins over CLOUD and CLOUD over LAN; with none set the name view is not updated.
        if (device.getMqttDevice())
            nameView.setText(device.getName() + " [MQTT]");
        else if (device.getCloudDevice())
            nameView.setText(device.getName() + " [CLOUD]");
        else if (device.getLanDevice())
            nameView.setText(device.getName() + " [LAN]");
        deviceId = device.getName();
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        firmwareView.setText("FW: " + device.getFwVersion());
        // Red text marks an available update, and updateAvailable arms the firmware long-press.
        if (device.getNewFw()) {
            updateAvailable = true;
            firmwareView.setTextColor(Color.RED);
        } else {
            updateAvailable = false;
            firmwareView.setTextColor(Color.BLACK);
        }
        // An empty input name falls back to the input_1 string resource; the description line is
        // hidden when empty.
        if (!device.getInput1().equals("")) input1LabelView.setText(device.getInput1());
        else
            input1LabelView.setText(context.getString(R.string.input_1));
        if (!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        deviceId = device.getName();
        ip = device.getIp();
        // Disabled sliders take no input, but the buttons stay clickable and are only coloured
        // red, so their handlers check the disabled flag.
        if (!device.getInput1Enabled()) {
            disabled = true;
            brightnessSlider.setEnabled(false);
            tempSlider.setEnabled(false);
            toggleButton.setTextColor(Color.RED);
            brightnessDownButton.setTextColor(Color.RED);
            brightnessUpButton.setTextColor(Color.RED);
        } else {
            disabled = false;
            brightnessSlider.setEnabled(true);
            tempSlider.setEnabled(true);
            toggleButton.setTextColor(Color.BLACK);
            brightnessDownButton.setTextColor(Color.BLACK);
            brightnessUpButton.setTextColor(Color.BLACK);
        }
        // Transport flags are copied last; the listeners read them at press time and try MQTT
        // first, then LAN.
        mqtt = device.getMqttDevice();
        lan = device.getLanDevice();
        cloud = device.getCloudDevice();
    }
}
