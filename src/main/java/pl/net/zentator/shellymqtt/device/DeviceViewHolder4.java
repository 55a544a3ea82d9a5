/*
 * Binds one list row to a device that has a colour channel and four white channels, mirroring
 * reported status into the row's views and turning taps, long presses and slider releases into
 * device commands. bind walks the device's parameter map, switches the row between colour and
 * white layouts, and fills in power readings, slider positions and labels. It also records the
 * device id, IP address and transport flags that the command code reads. Commands go out either as
 * MQTT publishes on shellies/<id>/... topics or as authenticated HTTP GETs to the device's IP,
 * chosen by those flags. Two flags coordinate the two directions: sliderTouched keeps status from
 * moving a slider the user is dragging, and ignoreUpdates keeps colour and brightness sends from
 * firing while bind is applying status.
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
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

public class DeviceViewHolder4 extends RecyclerView.ViewHolder {
    String deviceId = "";
    String ipAddress = "";
    /**
     * Sent as the mode value by sendColorState and changed only by setColorMode, to either "color"
     * or "white".
     */
    private String colorMode = "color";
    /**
     * Read by FirmwareUpgradeLongClickListener to decide whether the upgrade dialog appears; bind
     * sets it from the device's new-firmware flag.
     */
    Boolean hasUpdate = false;
    /**
     * True from the moment any slider is grabbed until one second after it is released; while
     * true, bind leaves every slider position alone so incoming status cannot jump a slider under
     * the user's finger or right after release.
     */
    private Boolean sliderTouched = false;
    /**
     * Assigned at the end of bind; the send and toggle methods test them in the order MQTT, LAN,
     * cloud, so the first one set decides the route.
     */
    Boolean isMqttDevice = false;
    Boolean isLanDevice = false;
    Boolean isCloudDevice = false;
    /**
     * whiteLevel holds the value sent as white, while the white slider shows it divided by 2.55;
     * gain is sent as the raw brightness slider position.
     */
    int whiteLevel = 0;
    int gain = 0;
    int colorTemperature = 0;
    int colorBrightness = 0;
    /**
     * Package-visible because ColorSwatchClickListener writes the picked colour into these fields
     * before calling sendColorState.
     */
    int red = 0;
    int green = 0;
    int blue = 0;
    /**
     * The channel1 to channel4 fields mirror white channels 0 to 3 on the device: slider 1 sends
     * to white/0 and slider 4 to white/3.
     */
    int channel1Brightness = 0;
    int channel2Brightness = 0;
    int channel3Brightness = 0;
    int channel4Brightness = 0;
    double channel1Power = 0.0;
    double channel2Power = 0.0;
    double channel3Power = 0.0;
    double channel4Power = 0.0;
    Boolean channel1Overpower = false;
    Boolean channel2Overpower = false;
    Boolean channel3Overpower = false;
    Boolean channel4Overpower = false;
    double colorPower = 0.0;
    Boolean colorOverpower = false;
    /**
     * Set in bind from the device's input-enabled settings; the toggle listeners check them before
     * sending, and colorDisabled gates both the colour toggle and channel 1's toggle.
     */
    private Boolean colorDisabled = false;
    private Boolean channel2Disabled = false;
    private Boolean channel3Disabled = false;
    private Boolean channel4Disabled = false;
    /**
     * Set for each parameter bind applies and cleared by a callback posted 100 ms later; while
     * set, sendColorState and sendWhiteBrightness send nothing, but toggleWhiteChannel does not
     * consult it.
     */
    private Boolean ignoreUpdates = false;

    private TextView nameView;
    private TextView ipView;
    private TextView firmwareView;
    private TextView descriptionView;
    private Button colorToggle;
    private ImageView iconView;
    private SeekBar whiteSlider;
    private SeekBar brightnessSlider;
    View colorSwatch;
    private TextView channel1Label;
    private TextView channel2Label;
    private TextView channel3Label;
    private TextView channel4Label;
    private LinearLayout colorControls;
    private TableLayout whiteControls;
    private Button channel1Toggle;
    private Button channel2Toggle;
    private Button channel3Toggle;
    private Button channel4Toggle;
    private SeekBar channel1Slider;
    private SeekBar channel2Slider;
    private SeekBar channel3Slider;
    private SeekBar channel4Slider;
    private TextView input1Label;
    private TextView colorPowerView;
    private TextView channel1PowerView;
    private TextView channel2PowerView;
    private TextView channel3PowerView;
    private TextView channel4PowerView;

    /**
     * The context must be an AppCompatActivity, since the name long press and the colour dialog
     * cast it to one; the credentials are captured by the listeners built here and used for LAN
     * requests.
     */
    public DeviceViewHolder4(final View itemView, final Context context, final String httpLogin, final String httpPassword) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        firmwareView = itemView.findViewById(R.id.fw);
        descriptionView = itemView.findViewById(R.id.description);
        colorToggle = itemView.findViewById(R.id.button1);
        iconView = itemView.findViewById(R.id.icon);
        whiteSlider = itemView.findViewById(R.id.sliderWhite);
        brightnessSlider = itemView.findViewById(R.id.sliderBrightness);
        Switch colorSwitch = itemView.findViewById(R.id.color);
        colorSwatch = itemView.findViewById(R.id.selectedColor);
        channel1Label = itemView.findViewById(R.id.channel_1);
        channel2Label = itemView.findViewById(R.id.channel_2);
        channel3Label = itemView.findViewById(R.id.channel_3);
        channel4Label = itemView.findViewById(R.id.channel_4);
        colorControls = itemView.findViewById(R.id.linearLayout);
        whiteControls = itemView.findViewById(R.id.table_white);
        channel1Toggle = itemView.findViewById(R.id.channel_1_toggle);
        channel2Toggle = itemView.findViewById(R.id.channel_2_toggle);
        channel3Toggle = itemView.findViewById(R.id.channel_3_toggle);
        channel4Toggle = itemView.findViewById(R.id.channel_4_toggle);
        channel1Slider = itemView.findViewById(R.id.slider_1);
        channel2Slider = itemView.findViewById(R.id.slider_2);
        channel3Slider = itemView.findViewById(R.id.slider_3);
        channel4Slider = itemView.findViewById(R.id.slider_4);
        input1Label = itemView.findViewById(R.id.input1_label);
        colorPowerView = itemView.findViewById(R.id.power);
        channel1PowerView = itemView.findViewById(R.id.power_1);
        channel2PowerView = itemView.findViewById(R.id.power_2);
        channel3PowerView = itemView.findViewById(R.id.power_3);
        channel4PowerView = itemView.findViewById(R.id.power_4);

        colorSwatch.setOnClickListener(new ColorSwatchClickListener(this, context, httpLogin, httpPassword));

        whiteSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marking the drag lets bind skip moving sliders while the user holds one; the
                // other four sliders below follow the same pattern.
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // scale the slider percentage to the 0..255 white level
                whiteLevel = (int) Math.round(whiteSlider.getProgress() * 2.55);
                // sendColorState reads the fields, so the new level has to be stored before this
                // call.
                sendColorState(context, httpLogin, httpPassword);

                // let status updates move the sliders again after a short pause
                Handler handler = new Handler();
                // For one second after release, any status bind applies leaves all sliders where
                // they are; sliderTouched is shared, so releasing one slider also freezes the
                // others for that second.
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike whiteLevel, gain is not scaled, so the slider's position goes straight
                // into the gain parameter.
                gain = brightnessSlider.getProgress();
                sendColorState(context, httpLogin, httpPassword);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        channel1Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Slider 1 drives white channel 0; the index passed is always one less than the
                // slider number, matching the white/N topics and paths.
                channel1Brightness = channel1Slider.getProgress();
                sendWhiteBrightness(0, channel1Brightness, context, httpLogin, httpPassword);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        channel2Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                channel2Brightness = channel2Slider.getProgress();
                sendWhiteBrightness(1, channel2Brightness, context, httpLogin, httpPassword);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        channel3Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                channel3Brightness = channel3Slider.getProgress();
                sendWhiteBrightness(2, channel3Brightness, context, httpLogin, httpPassword);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        channel4Slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                channel4Brightness = channel4Slider.getProgress();
                sendWhiteBrightness(3, channel4Brightness, context, httpLogin, httpPassword);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderTouched = false;
                    }
                }, 1000);
            }
        });

        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The login screen receives the IP address and current credentials under the keys
                // ip, httpLogin and httpPassword, replaces whatever is in the container, and is
                // added to the back stack so Back returns to the previous screen.
                Fragment loginFragment = new LoginFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ip", ipAddress);
                bundle.putString("httpLogin", httpLogin);
                bundle.putString("httpPassword", httpPassword);
                loginFragment.setArguments(bundle);
                FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, loginFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress));
                context.startActivity(intent);
                return false;
            }
        });

        colorToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // colorDisabled is set by bind when input 1 is disabled, and then the tap is
                // ignored. Over MQTT the payload "toggle" goes to the command topic; over LAN the
                // same action is a turn=toggle query.
                if (!colorDisabled) {
                    if (isMqttDevice) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/color/0/command");
                    } else if (isLanDevice) {
                        String path = "http://" + ipAddress + "/color/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, path, httpLogin, httpPassword);
                    } else if (isCloudDevice) {

                    }
                }
            }
        });

        channel1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Channel 1 is white channel 0 and shares input 1's colorDisabled flag instead of
                // having its own; channels 2 to 4 go through toggleWhiteChannel with indices 1 to
                // 3.
                if (!colorDisabled) {
                    if (isMqttDevice) {
                        MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/white/0/command");
                    } else if (isLanDevice) {
                        String path = "http://" + ipAddress + "/white/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, path, httpLogin, httpPassword);
                    } else if (isCloudDevice) {

                    }
                }
            }
        });

        channel2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!channel2Disabled) {
                    toggleWhiteChannel(1, context, httpLogin, httpPassword);
                }
            }
        });

        channel3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!channel3Disabled) {
                    toggleWhiteChannel(2, context, httpLogin, httpPassword);
                }
            }
        });

        channel4Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!channel4Disabled) {
                    toggleWhiteChannel(3, context, httpLogin, httpPassword);
                }
            }
        });

        firmwareView.setOnLongClickListener(new FirmwareUpgradeLongClickListener(this, context, httpLogin, httpPassword));
    }

    /**
     * Sends the whole colour state in one request built from the current fields, so any caller
     * must store its new value first. Both routes turn the light on and include the mode, red,
     * green, blue, white, gain and effect 0; the LAN path also adds temp and brightness from
     * colorTemperature and colorBrightness. For example, red 255, green 128, blue 0, white 0 and
     * gain 50 in colour mode publishes
     * {"ison":true,"mode":"color","red":255,"green":128,"blue":0,"white":0,"gain":50,"effect":0}
     * to shellies/<id>/color/0/set.
     */
    final void sendColorState(Context context, final String httpLogin, final String httpPassword) {
        if (!ignoreUpdates) {
            if (isMqttDevice) {
                MainActivity.publishMqtt("{\"ison\":true,\"mode\":\"" + colorMode + "\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + whiteLevel + ",\"gain\":" + gain + ",\"effect\":0}", "shellies/" + deviceId + "/color/0/set");
            } else if (isLanDevice) {
                String path = "http://" + ipAddress + "/color/0?ison=true&mode=" + colorMode + "&red=" + red + "&green=" + green + "&blue=" + blue + "&white=" + whiteLevel + "&gain=" + gain + "&temp=" + colorTemperature + "&brightness=" + colorBrightness + "&effect=0";

                MainActivity.sendAuthenticatedGet(context, path, httpLogin, httpPassword);
            } else if (isCloudDevice) {

            }
        }
    }

    /**
     * Sets one white channel's brightness. MQTT publishes {"brightness":N} to
     * shellies/<id>/white/<channel>/set, and LAN requests /white/<channel>?brightness=N. Like
     * sendColorState, it stays silent while bind holds ignoreUpdates.
     */
    private void sendWhiteBrightness(int channel, int brightness, Context context, final String httpLogin, final String httpPassword) {
        if (!ignoreUpdates) {
            if (isMqttDevice) {
                MainActivity.publishMqtt("{\"brightness\":" + brightness + "}", "shellies/" + deviceId + "/white/" + channel + "/set");
            } else if (isLanDevice) {
                String path = "http://" + ipAddress + "/white/" + channel + "?brightness=" + brightness;
                MainActivity.sendAuthenticatedGet(context, path, httpLogin, httpPassword);
            } else if (isCloudDevice) {

            }
        }
    }

    /**
     * Toggles one white channel, by index 0 to 3, through the same transport choice; it skips the
     * ignoreUpdates check, so only the calling toggle's disabled flag guards it.
     */
    private void toggleWhiteChannel(int channelIndex, Context context, final String httpLogin, final String httpPassword) {
        if (isMqttDevice) {
            MainActivity.publishMqtt("toggle", "shellies/" + deviceId + "/white/" + channelIndex + "/command");
        } else if (isLanDevice) {
            String path = "http://" + ipAddress + "/white/" + channelIndex + "?turn=toggle";
            MainActivity.sendAuthenticatedGet(context, path, httpLogin, httpPassword);
        } else if (isCloudDevice) {

        }
    }

    /**
     * Applies the device's parameter entries first, then its name, addresses, firmware,
     * description, input settings and transport flags. Each parameter key selects which part of
     * the row to update, and keys not listed in the switch change nothing. deviceId and ipAddress
     * become usable by the command listeners only after this runs.
     */
    public void bind(Device device, Context context) {
        for (Map.Entry<String, String> entry : device.getParameters().entrySet()) {
            String param = entry.getKey();
            String value = entry.getValue();

            // keep the views' updates from sending commands back to the device
            ignoreUpdates = true;

            switch (param) {
                // "color/0" puts the row in colour layout and shows its value as the colour
                // toggle's text; "white/0" below does the same for white layout.
                case "color/0":
                    setColorMode(true);
                    colorToggle.setText(value);
                    break;

                case "color/0/status":
                    // The getters throw JSONException for a missing or mistyped key, which is
                    // caught below; fields read before the failing key keep their new values,
                    // while later fields and all views stay as before. For example, without "red",
                    // power, overpower, white and gain are updated but neither the power text nor
                    // the swatch is redrawn.
                    try {
                        JSONObject status = new JSONObject(value);

                        colorPower = status.getDouble("power");
                        colorOverpower = status.getBoolean("overpower");
                        whiteLevel = status.getInt("white");
                        gain = status.getInt("gain");
                        red = status.getInt("red");
                        green = status.getInt("green");
                        blue = status.getInt("blue");

                        // Uses the default locale, so 3.456 shows as "3.46 W" or "3,46 W"
                        // depending on the device language; overpower turns the text red.
                        colorPowerView.setText(String.format(Locale.getDefault(), "%s: %.2f W", context.getString(R.string.power), colorPower));
                        if (colorOverpower) {
                            colorPowerView.setTextColor(Color.RED);
                        } else {
                            colorPowerView.setTextColor(Color.BLACK);
                        }

                        colorSwatch.setBackgroundColor(Color.rgb(red, green, blue));

                        if (!sliderTouched) {
                            brightnessSlider.setProgress(gain);
                            // Reverses the slider's 2.55 scaling with truncation, so white 255
                            // shows as 100 and white 128 as 50.
                            whiteSlider.setProgress((int) (whiteLevel / 2.55));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // White channel 0's state also switches the row to white layout; white/1 to
                // white/3 only set their toggle text.
                case "white/0":
                    channel1Toggle.setText(value);
                    setColorMode(false);
                    break;

                case "white/1":
                    channel2Toggle.setText(value);
                    break;

                case "white/2":
                    channel3Toggle.setText(value);
                    break;

                case "white/3":
                    channel4Toggle.setText(value);
                    break;

                // The four white status cases share this pattern and its JSONException rule; since
                // power is read first, a missing power key leaves that channel's fields, slider
                // and label untouched.
                case "white/0/status":
                    try {
                        JSONObject white = new JSONObject(value);

                        channel1Power = white.getDouble("power");
                        channel1Overpower = white.getBoolean("overpower");
                        channel1Brightness = white.getInt("brightness");

                        if (!sliderTouched) {
                            channel1Slider.setProgress(channel1Brightness);
                        }

                        channel1PowerView.setText(String.format(Locale.getDefault(), "%.2f W", channel1Power));
                        if (channel1Overpower) {
                            channel1PowerView.setTextColor(Color.RED);
                        } else {
                            channel1PowerView.setTextColor(Color.BLACK);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "white/1/status":
                    try {
                        JSONObject white = new JSONObject(value);

                        channel2Power = white.getDouble("power");
                        channel2Overpower = white.getBoolean("overpower");
                        channel2Brightness = white.getInt("brightness");

                        if (!sliderTouched) {
                            channel2Slider.setProgress(channel2Brightness);
                        }

                        channel2PowerView.setText(String.format(Locale.getDefault(), "%.2f W", channel2Power));
                        if (channel2Overpower) {
                            channel2PowerView.setTextColor(Color.RED);
                        } else {
                            channel2PowerView.setTextColor(Color.BLACK);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "white/2/status":
                    try {
                        JSONObject white = new JSONObject(value);

                        channel3Power = white.getDouble("power");
                        channel3Overpower = white.getBoolean("overpower");
                        channel3Brightness = white.getInt("brightness");

                        if (!sliderTouched) {
                            channel3Slider.setProgress(channel3Brightness);
                        }

                        channel3PowerView.setText(String.format(Locale.getDefault(), "%.2f W", channel3Power));
                        if (channel3Overpower) {
                            channel3PowerView.setTextColor(Color.RED);
                        } else {
                            channel3PowerView.setTextColor(Color.BLACK);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case "white/3/status":
                    try {
                        JSONObject white = new JSONObject(value);

                        channel4Power = white.getDouble("power");
                        channel4Overpower = white.getBoolean("overpower");
                        channel4Brightness = white.getInt("brightness");

                        if (!sliderTouched) {
                            channel4Slider.setProgress(channel4Brightness);
                        }

                        channel4PowerView.setText(String.format(Locale.getDefault(), "%.2f W", channel4Power));
                        if (channel4Overpower) {
                            channel4PowerView.setTextColor(Color.RED);
                        } else {
                            channel4PowerView.setTextColor(Color.BLACK);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Each entry posts its own reset, so the flag clears at the earliest 100 ms after the
            // first entry; on the calling thread's looper, none of these callbacks can run until
            // bind returns.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ignoreUpdates = false;
                }
            }, 100);
        }

        // The suffix is chosen MQTT first, then cloud, then LAN, while commands check MQTT, LAN,
        // cloud; with no flag set, the name text is left as it was.
        if (device.getMqttDevice()) {
            nameView.setText(device.getName() + " [MQTT]");
        } else if (device.getCloudDevice()) {
            nameView.setText(device.getName() + " [CLOUD]");
        } else if (device.getLanDevice()) {
            nameView.setText(device.getName() + " [LAN]");
        }
        deviceId = device.getName();
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        firmwareView.setText("FW: " + device.getFwVersion());

        // hasUpdate decides whether a long press on the firmware label offers an upgrade; red text
        // marks an available update.
        if (device.getNewFw()) {
            hasUpdate = true;
            firmwareView.setTextColor(Color.RED);
        } else {
            hasUpdate = false;
            firmwareView.setTextColor(Color.BLACK);
        }

        // An empty description hides the line completely instead of showing an empty label.
        if (!"".equals(device.getDescription())) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        deviceId = device.getName();
        // This is the address that the HTTP paths and the browser long press use.
        ipAddress = device.getIp();

        // Input 1 gates the whole colour side plus white channel 1: toggle texts turn red, and
        // sliders and swatch are disabled. The toggle buttons keep their listeners, so the
        // disabled flags, not setEnabled, stop those taps.
        if (!device.getInput1Enabled()) {
            colorDisabled = true;
            colorToggle.setTextColor(Color.RED);
            whiteSlider.setEnabled(false);
            brightnessSlider.setEnabled(false);
            colorSwatch.setEnabled(false);

            channel1Toggle.setTextColor(Color.RED);
            channel1Slider.setEnabled(false);
        } else {
            colorDisabled = false;
            colorToggle.setTextColor(Color.BLACK);
            whiteSlider.setEnabled(true);
            brightnessSlider.setEnabled(true);
            colorSwatch.setEnabled(true);

            channel1Toggle.setTextColor(Color.BLACK);
            channel1Slider.setEnabled(true);
        }

        if (!device.getInput2Enabled()) {
            channel2Disabled = true;
            channel2Toggle.setTextColor(Color.RED);
            channel2Slider.setEnabled(false);
        } else {
            channel2Disabled = false;
            channel2Toggle.setTextColor(Color.BLACK);
            channel2Slider.setEnabled(true);
        }

        if (!device.getInput3Enabled()) {
            channel3Disabled = true;
            channel3Toggle.setTextColor(Color.RED);
            channel3Slider.setEnabled(false);
        } else {
            channel3Disabled = false;
            channel3Toggle.setTextColor(Color.BLACK);
            channel3Slider.setEnabled(true);
        }

        if (!device.getInput4Enabled()) {
            channel4Disabled = true;
            channel4Toggle.setTextColor(Color.RED);
            channel4Slider.setEnabled(false);
        } else {
            channel4Disabled = false;
            channel4Toggle.setTextColor(Color.BLACK);
            channel4Slider.setEnabled(true);
        }

        // Channel names replace the labels only when non-empty, so an empty name keeps whatever
        // text the label currently shows; input 1's name also labels the colour section.
        if (!device.getInput1().equals("")) {
            channel1Label.setText(device.getInput1());
            input1Label.setText(device.getInput1());
        }

        if (!device.getInput2().equals("")) {
            channel2Label.setText(device.getInput2());
        }

        if (!"".equals(device.getInput3())) {
            channel3Label.setText(device.getInput3());
        }

        if (!"".equals(device.getInput4())) {
            channel4Label.setText(device.getInput4());
        }

        // Copied from the device so later taps and slider releases can pick MQTT or HTTP without
        // consulting the Device again.
        isMqttDevice = device.getMqttDevice() ? true : false;
        isLanDevice = device.getLanDevice() ? true : false;
        isCloudDevice = device.getCloudDevice() ? true : false;
    }

    /**
     * Switches the row between colour and white layouts and sets the mode string that
     * sendColorState sends. Colour mode shows the swatch, colour controls, colour toggle, power
     * reading and input 1 label and hides the white table; white mode does the reverse.
     */
    void setColorMode(Boolean isColor) {
        if (isColor) {
            colorMode = "color";
            colorSwatch.setVisibility(View.VISIBLE);
            colorControls.setVisibility(View.VISIBLE);
            whiteControls.setVisibility(View.GONE);
            colorToggle.setVisibility(View.VISIBLE);
            colorPowerView.setVisibility(View.VISIBLE);
            input1Label.setVisibility(View.VISIBLE);
        }

        if (!isColor) {
            colorMode = "white";
            colorSwatch.setVisibility(View.GONE);
            colorControls.setVisibility(View.GONE);
            whiteControls.setVisibility(View.VISIBLE);
            colorToggle.setVisibility(View.GONE);
            colorPowerView.setVisibility(View.GONE);
            input1Label.setVisibility(View.GONE);
        }
    }
}
