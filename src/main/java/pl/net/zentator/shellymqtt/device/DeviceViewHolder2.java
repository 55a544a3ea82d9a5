/*
 * Binds one light device's state to a list row and turns taps on that row into control commands.
 * bindDevice copies the incoming parameters and device metadata into fields and widgets. The
 * listeners installed by the constructor read those same fields when an event fires. They then
 * either publish JSON to shellies/<deviceId>/color/0/set over MQTT or send an authenticated HTTP
 * GET to the device's IP, with MQTT checked first, then LAN, then cloud. Two flags link the two
 * directions: tracking stops status updates from moving a slider that is being dragged, and
 * updating briefly blocks sendTurnOn's MQTT publish after a bind.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class DeviceViewHolder2 extends RecyclerView.ViewHolder {
    /**
     * Set by bindDevice from the device's new-firmware flag. UpgradeClickListener reads it to
     * decide whether a long press offers an upgrade.
     */
    Boolean updateAvailable;
    /**
     * Set to true for each parameter handled in bindDevice and cleared by a reset posted 100 ms
     * later. While it is true, sendTurnOn does not publish over MQTT.
     */
    private Boolean updating;
    /**
     * Transport flags that are refreshed at the end of every bindDevice. Each listener tests them
     * in the order mqtt, lan, cloud, so MQTT wins when several are set.
     */
    Boolean mqtt, lan, cloud;
    /**
     * deviceId forms the MQTT topic and ipAddress the HTTP base URL. Both stay empty until the
     * first bind, which yields the topic "shellies//color/0/set".
     */
    String deviceId = "", ipAddress = "";
    /**
     * offline makes the buttons ignore clicks. tracking is true between touching and releasing any
     * slider.
     */
    private Boolean offline, tracking;
    /**
     * In "color" mode the +/- buttons step gain; in any other mode they step brightness. The mode
     * button requests the opposite of this value.
     */
    private String powerState = "off", mode = "color";
    /**
     * Colour channels as last reported in color/0/status or picked through ColorClickListener.
     */
    int red, green, blue;
    /**
     * When true, status updates leave the mode button text and the swatch as they are.
     */
    private Boolean modeLocked = false;
    /**
     * The +/- buttons keep gain and brightness within 0..100. temp is in kelvin and maps to the
     * slider as 3000 plus 35 per step.
     */
    int white = 0, gain = 0, temp = 0, brightness = 0;
    /**
     * Both readings are cached so that a message carrying only one of them can still print the
     * pair.
     */
    double power = 0.0, energy = 0.0;

    /**
     * Package-visible so ColorPickedListener can repaint it after a colour is chosen.
     */
    View selectedColorView;
    private TextView powerText, ipText, descriptionText, fwText, nameText, inputLabel, temperatureValueText,
            brightnessColorValueText, brightnessValueText;
    private Button powerButton, increaseButton, decreaseButton, modeButton;
    private ImageView iconImage;
    private SeekBar brightnessColorSlider, tempSlider, brightnessSlider;

    /**
     * Looks up the row's widgets and installs every listener once. The listeners read fields only
     * when an event fires, so the holder keeps working after bindDevice rebinds it to another
     * device. httpLogin and httpPassword are captured for every HTTP request and for the login
     * page.
     */
    public DeviceViewHolder2(View itemView, Context context, final String httpLogin, final String httpPassword) {
        super(itemView);
        // Each boxed flag is given a value here, so unboxing it in a listener does not meet null
        // before the first bind.
        this.updateAvailable = false;
        this.offline = false;
        this.tracking = false;
        this.mqtt = false;
        this.lan = false;
        this.cloud = false;
        this.updating = false;
        this.nameText = itemView.findViewById(R.id.name);
        this.ipText = itemView.findViewById(R.id.ip);
        TextView macText = itemView.findViewById(R.id.mac);
        this.fwText = itemView.findViewById(R.id.fw);
        this.inputLabel = itemView.findViewById(R.id.input1_label);
        this.descriptionText = itemView.findViewById(R.id.description);
        this.powerButton = itemView.findViewById(R.id.button3);
        this.increaseButton = itemView.findViewById(R.id.button2);
        this.decreaseButton = itemView.findViewById(R.id.button1);
        this.iconImage = itemView.findViewById(R.id.icon);
        this.powerText = itemView.findViewById(R.id.power);

        brightnessColorSlider = itemView.findViewById(R.id.sliderBrightnessColor);
        tempSlider = itemView.findViewById(R.id.sliderTemp);
        brightnessSlider = itemView.findViewById(R.id.sliderBrightness);
        selectedColorView = itemView.findViewById(R.id.selectedColor);
        TextView whiteText = itemView.findViewById(R.id.white);
        TextView gainText = itemView.findViewById(R.id.gain);
        TextView tempText = itemView.findViewById(R.id.temp);
        TextView brightnessText = itemView.findViewById(R.id.brightness);
        modeButton = itemView.findViewById(R.id.buttonMode);

        brightnessValueText = itemView.findViewById(R.id.brightnessValue);
        brightnessColorValueText = itemView.findViewById(R.id.brightnessValueColor);
        temperatureValueText = itemView.findViewById(R.id.temperatureValue);

        // The swatch click goes through ColorClickListener. It writes into this holder's red,
        // green and blue fields and then calls sendTurnOn.
        selectedColorView.setOnClickListener(new ColorClickListener(this, context, httpLogin, httpPassword));

        // Colour-mode gain slider. onProgressChanged is empty, so nothing is sent while dragging;
        // the value is read and sent once, on release.
        brightnessColorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks a drag in progress so that bindDevice leaves every slider position alone
                // until release.
                tracking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                gain = brightnessColorSlider.getProgress();
                if (mqtt) {
                    // The MQTT payload always carries gain, temp and brightness together, so the
                    // two values not being changed come from the last known state.
                    String message = "{\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                    String topic = "shellies/" + deviceId + "/color/0/set";
                    MainActivity.publishMqtt(message, topic);
                } else if (lan) {
                    String url = "http://" + ipAddress + "/color/0?brightness=" + brightness + "&gain=" + gain;
                    MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                } else if (cloud) {
                    // TODO: Cloud control is not implemented
                }
                tracking = false;
            }
        });

        tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Slider steps map to kelvin. Progress 0 gives 3000 K and progress 100 gives 3000
                // + 3500 = 6500 K. bindDevice inverts this with (temp - 3000) / 35.0.
                temp = 3000 + (tempSlider.getProgress()*35);
                if (mqtt) {
                    String message = "{\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                    String topic = "shellies/" + deviceId + "/color/0/set";
                    MainActivity.publishMqtt(message, topic);
                } else if (lan) {
                    // This is the only slider LAN request that includes temp; the other two send
                    // brightness and gain alone.
                    String url = "http://" + ipAddress + "/color/0?brightness=" + brightness + "&gain=" + gain + "&temp=" + temp;
                    MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                } else if (cloud) {
                    // TODO: Cloud control is not implemented
                }
                tracking = false;
            }
        });

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brightness = brightnessSlider.getProgress();
                if (mqtt) {
                    String message = "{\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                    String topic = "shellies/" + deviceId + "/color/0/set";
                    MainActivity.publishMqtt(message, topic);
                } else if (lan) {
                    String url = "http://" + ipAddress + "/color/0?brightness=" + brightness + "&gain=" + gain;
                    MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                } else if (cloud) {
                    // TODO: Cloud control is not implemented
                }
                tracking = false;
            }
        });

        // if device name is long-pressed, open login credentials page
        nameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The login page receives the current IP and the credentials this holder was built
                // with as fragment arguments.
                Fragment fragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ip", ipAddress);
                bundle.putString("httpLogin", httpLogin);
                bundle.putString("httpPassword", httpPassword);
                fragment.setArguments(bundle);
                // Context must be an AppCompatActivity. Because the fragment replaces
                // R.id.container and is added to the back stack, Back returns to the list.
                FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();
                // Returning false reports the long click as not consumed.
                return false;
            }
        });

        // if device icon is long-pressed, open device page
        iconImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress));
                context.startActivity(intent);
                return false;
            }
        });

        // POWER button click - publish power toggle request via MQTT or LAN
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!offline) {
                    if (mqtt) {
                        // Over MQTT the toggle also resends the mode, colour channels and levels.
                        // Over LAN only turn=toggle is sent, and it goes to /light/0.
                        String message = "{\"turn\":\"toggle\",\"mode\":\"" + mode + "\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + white + ",\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                        String topic = "shellies/" + deviceId + "/color/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ipAddress + "/light/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloud) {
                        // TODO: Cloud control is not implemented
                    }
                }
            }
        });

        // - button click - publish brightness decrease request via MQTT or LAN
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!offline) {
                    // Steps gain in colour mode and brightness otherwise, by 10 and clamped at 0.
                    // For example, gain 5 becomes -5 and is then clamped to 0.
                    if (mode.equals("color")) {
                        gain -= 10;
                        if (gain < 0) {
                            gain = 0;
                        }
                    } else {
                        brightness -= 10;
                        if (brightness < 0) {
                            brightness = 0;
                        }
                    }
                    // Both levels are sent whichever one was stepped; the other keeps its last
                    // known value.
                    if (mqtt) {
                        String message = "{\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                        String topic = "shellies/" + deviceId + "/color/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ipAddress + "/color/0?brightness=" + brightness + "&gain=" + gain;
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloud) {
                        // TODO: Cloud control is not implemented
                    }
                }
            }
        });

        // + button click - publish brightness increase request via MQTT or LAN
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!offline) {
                    if (mode.equals("color")) {
                        // For example, brightness 95 in white mode becomes 105 and is then clamped
                        // to 100.
                        gain += 10;
                        if (gain > 100) {
                            gain = 100;
                        }
                    } else {
                        brightness += 10;
                        if (brightness > 100) {
                            brightness = 100;
                        }
                    }
                    if (mqtt) {
                        String message = "{\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                        String topic = "shellies/" + deviceId + "/color/0/set";
                        MainActivity.publishMqtt(message, topic);
                    } else if (lan) {
                        String url = "http://" + ipAddress + "/color/0?brightness=" + brightness + "&gain=" + gain;
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloud) {
                        // TODO: Cloud control is not implemented
                    }
                }
            }
        });

        // mode button click - publish mode change request via MQTT or LAN
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!offline) {
                    StringBuilder topic;
                    // Requests the other mode: "color" switches to white, and any other value
                    // switches to colour. The local mode field is not changed here; it follows the
                    // next color/0/status message.
                    if (mode.equals("color")) {
                        // This JSON is used only by the MQTT branch. The LAN branch instead
                        // requests /settings with the mode as a query parameter.
                        String message = "{\"turn\":\"on\",\"mode\":\"white\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + white + ",\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                        if (mqtt) {
                            topic = new StringBuilder();
                            topic.append("shellies/");
                            topic.append(deviceId);
                            topic.append("/color/0/set");
                            MainActivity.publishMqtt(message, topic.toString());
                        } else if (lan) {
                            // In this branch the StringBuilder named topic holds an HTTP URL, not
                            // an MQTT topic.
                            topic = new StringBuilder();
                            topic.append("http://");
                            topic.append(ipAddress);
                            topic.append("/settings?mode=white");
                            MainActivity.sendAuthenticatedGet(context, topic.toString(), httpLogin, httpPassword);
                        } else if (cloud) {
                            // TODO: Cloud control is not implemented
                        }
                    } else {
                        String message = "{\"turn\":\"on\",\"mode\":\"color\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + white + ",\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                        if (mqtt) {
                            topic = new StringBuilder();
                            topic.append("shellies/");
                            topic.append(deviceId);
                            topic.append("/color/0/set");
                            MainActivity.publishMqtt(message, topic.toString());
                        } else if (lan) {
                            topic = new StringBuilder();
                            topic.append("http://");
                            topic.append(ipAddress);
                            topic.append("/settings?mode=color");
                            MainActivity.sendAuthenticatedGet(context, topic.toString(), httpLogin, httpPassword);
                        } else if (cloud) {
                            // TODO: Cloud control is not implemented
                        }
                    }
                }
            }
        });

        // Whether a long press on the firmware text offers an upgrade depends on updateAvailable
        // when the press happens.
        fwText.setOnLongClickListener(new UpgradeClickListener(this, context, httpLogin, httpPassword));
    }

    /**
     * Turns the light on using the current mode, colour channels and levels, sent over MQTT, else
     * LAN, else not at all. Only the MQTT path checks updating, so a call made within about 100 ms
     * of a bind still goes out over LAN.
     */
    final void sendTurnOn(Context context, final String httpLogin, final String httpPassword) {
        if (mqtt) {
            if (!updating) {
                String topic = "shellies/" + deviceId + "/color/0/set";
                String message = "{\"turn\":\"on\",\"mode\":\"" + mode + "\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + white + ",\"gain\":" + gain + ",\"temp\":" + temp + ",\"brightness\":" + brightness + ",\"effect\":0}";
                MainActivity.publishMqtt(message, topic);
            }
        } else if (lan) {
            // Over LAN every field is sent as a query parameter to /light/0.
            String url = "http://" + ipAddress + "/light/0?turn=on&mode=" + mode + "&red=" + red + "&green=" + green + "&blue=" + blue + "&white=" + white + "&gain=" + gain + "&temp=" + temp + "&brightness=" + brightness + "&effect=0";
            MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
        } else {
            // TODO: Cloud control is not implemented
        }
    }

    /**
     * Gives the RGB used to paint the swatch in white mode. Red is fixed at 255, and green and
     * blue come from exponential curves in kelvin, truncated to int. For 3000 K the result is
     * about (255, 180, 107).
     */
    private int[] kelvinToRgb(int kelvin) {
        // The int kelvin is divided by a double, so the division is done in floating point and not
        // truncated.
        double out_g = -265.25401 * Math.exp(- kelvin / 3061.16949) + 280.27472;
        double out_b = -528.68618 * Math.exp(- kelvin / 3913.21068) + 353.36383;
        int r = 255;
        int g = (int)out_g;
        int b = (int)out_b;
        return new int[]{r, g, b};
    }

    /**
     * Applies one device's parameters and metadata to this row. Parameters are handled in map
     * iteration order, and keys not matched by the switch are ignored. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public void bindDevice(Device device, Context context) {
        Map <String, String> parameters = device.getParameters();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // ignore incoming update messages to prevent loop back
            updating = true;
            switch (name) {
                case "light/0/energy":
                    // Energy is divided by 60000 before display, so a value of 120000 shows as
                    // 2.00 kWh. parseDouble throws on non-numeric text, and that exception is not
                    // caught here.
                    energy = Double.parseDouble(value) / 60000.0;
                    powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "light/0/power":
                    power = Double.parseDouble(value);
                    powerText.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy));
                    break;
                case "color/0":
                    // A plain color/0 value is shown as-is on the power button and stored as
                    // powerState.
                    powerButton.setText(value);
                    powerState = value;
                    break;
                case "color/0/status":
                    JSONObject json;
                    try {
                        // Every key read below is required. A missing key throws JSONException,
                        // which leaves the fields read before it updated and the rest, including
                        // the widgets further down, unchanged.
                        json = new JSONObject(value);
                        boolean isOn = json.getBoolean("ison");
                        if (isOn) {
                            powerButton.setText("on");
                            powerState = "on";
                        } else {
                            powerButton.setText("off");
                            powerState = "off";
                        }
                        brightness = json.getInt("brightness");
                        temp = json.getInt("temp");
                        white = json.getInt("white");
                        gain = json.getInt("gain");
                        red = json.getInt("red");
                        green = json.getInt("green");
                        blue = json.getInt("blue");
                        mode = json.getString("mode");
                        // In colour mode the swatch shows the reported RGB and is clickable. In
                        // any other mode it shows a tint derived from temp and cannot be clicked.
                        if (mode.equals("color")) {
                            if (!modeLocked) {
                                modeButton.setText(context.getString(R.string.color));
                                selectedColorView.setBackgroundColor(Color.rgb(red, green, blue));
                                selectedColorView.setClickable(true);
                            }
                        } else {
                            if (!modeLocked) {
                                modeButton.setText(context.getString(R.string.white));
                                selectedColorView.setClickable(false);
                                selectedColorView.setBackgroundColor(Color.rgb(kelvinToRgb(temp)[0], kelvinToRgb(temp)[1], kelvinToRgb(temp)[2]));
                            }
                        }
                        // Skipped while a slider is being dragged so the slider under the user's
                        // finger does not jump. The fields above are still updated.
                        if (!tracking) {
                            brightnessSlider.setProgress(brightness);
                            brightnessColorSlider.setProgress(gain);
                            // Inverts the slider mapping and truncates toward zero. For example,
                            // 4750 K gives (4750 - 3000) / 35.0 = 50.
                            tempSlider.setProgress((int) ((temp-3000)/35.0));
                            temperatureValueText.setText(String.format(Locale.getDefault(), "%dK", temp));
                            brightnessColorValueText.setText(String.format(Locale.getDefault(), "%d%%", gain));
                            brightnessValueText.setText(String.format(Locale.getDefault(), "%d%%", brightness));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Each parameter posts its own reset. The loop runs without yielding, so updating
            // stays true after it ends and becomes false when the first reset fires, about 100 ms
            // after that post. An empty map leaves updating unchanged.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updating = false;
                } }, 100);
        }
        // MQTT takes precedence in the label just as in the listeners. If no flag is set, the name
        // keeps whatever text the reused holder last showed.
        if (device.getMqttDevice()) nameText.setText(device.getName()+" [MQTT]");
        else if (device.getCloudDevice()) nameText.setText(device.getName()+" [CLOUD]");
        else if (device.getLanDevice()) nameText.setText(device.getName()+" [LAN]");
        deviceId = device.getName();
        ipText.setText((String.format("LAN: %s / %s", device.getIp(), device.getMac())));
        fwText.setText("FW: " + device.getFwVersion());
        if (device.getNewFw()) {
            fwText.setTextColor(Color.RED);
            updateAvailable = true;
        } else {
            fwText.setTextColor(Color.BLACK);
            updateAvailable = false;
        }
        // An empty input1 name falls back to the default input_1 label.
        inputLabel.setText(Objects.equals(device.getInput1(), "") ? context.getString(R.string.input_1) : device.getInput1());
        if (!Objects.equals(device.getDescription(), "")) {
            descriptionText.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        deviceId = device.getName();
        ipAddress = device.getIp();

        // The row counts as offline whenever input1 is not enabled.
        offline = !device.getInput1Enabled();

        // Offline colours the three buttons red and disables the sliders and the swatch. The mode
        // button stays enabled, but its handler checks offline.
        if (offline) {
            powerButton.setTextColor(Color.RED);
            decreaseButton.setTextColor(Color.RED);
            increaseButton.setTextColor(Color.RED);
            tempSlider.setEnabled(false);
            brightnessSlider.setEnabled(false);
            brightnessColorSlider.setEnabled(false);
            selectedColorView.setEnabled(false);
        } else {
            powerButton.setTextColor(Color.BLACK);
            decreaseButton.setTextColor(Color.BLACK);
            increaseButton.setTextColor(Color.BLACK);
            tempSlider.setEnabled(true);
            brightnessSlider.setEnabled(true);
            brightnessColorSlider.setEnabled(true);
            selectedColorView.setEnabled(true);
        }

        // The transport flags are set last, so nothing earlier in this method depends on them; the
        // listeners read the new values on their next event.
        mqtt = device.getMqttDevice() ? true : false;
        lan = device.getLanDevice() ? true : false;
        cloud = device.getCloudDevice() ? true: false;
    }
}
