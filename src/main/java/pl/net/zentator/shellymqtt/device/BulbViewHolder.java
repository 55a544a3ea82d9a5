/*
 * Binds one light's reported parameters to a card with a power button, a color/white mode switch,
 * four sliders and a color preview, and turns user input into commands. bind copies the device's
 * parameters into the fields and widgets and, last, sets the three transport flags; each sender
 * then publishes over MQTT if mqttMode is set, else sends an authenticated HTTP GET if lanMode is
 * set, and does nothing for cloudMode. Three flags keep incoming status and user input apart:
 * statusUpdating is set while bind applies values and cleared about 100 ms later, switchBusy holds
 * for 1 s after a mode change, and dragging holds from touch until 1 s after a slider is released.
 * The color picker and firmware dialog listeners read and write this holder's package-visible
 * fields.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.MainActivity;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class BulbViewHolder extends RecyclerView.ViewHolder   {
    /**
     * Label of the power state as last reported; bind sets it to "on"/"off" from a status JSON or
     * to the raw color/0 value.
     */
    private String powerState = "off";
    String deviceId = "";
    String ip = "";
    /**
     * Either "color" or "white"; it chooses which slider pair is shown and is sent in every
     * command. It starts as "color" until a status or the switch changes it.
     */
    private String mode = "color";
    /**
     * Set in bind to the negation of device.getInput1Enabled(); while true the power button
     * ignores clicks and the sliders and preview are disabled.
     */
    private Boolean offline = false;
    Boolean hasUpdate = false;
    /**
     * Shared by all four sliders: true from touch start until 1 s after release, so bind leaves
     * slider positions alone in that window.
     */
    private Boolean dragging = false;
    Boolean mqttMode = false;
    Boolean lanMode = false;
    Boolean cloudMode = false;
    /**
     * True for 1 s after the user flips the mode switch; it blocks a second flip and keeps bind
     * from overwriting mode or the slider layout with an older status.
     */
    private Boolean switchBusy = false;
    int whiteValue = 0;
    int gainValue = 0;
    /**
     * Color temperature in kelvin, not slider steps: progress p maps to p * 35 + 3000, so progress
     * 40 is 4400 K, and bind maps back with (4400 - 3000) / 35.0 = 40.
     */
    int tempValue = 0;
    int brightnessValue = 0;
    int red = 0;
    int green = 0 ;
    int blue = 0;
    double power = 0;
    double energy = 0;
    /**
     * While true, the switch listener and the MQTT path of sendState do nothing, so widget changes
     * made by bind are not echoed back to the device.
     */
    private Boolean statusUpdating = false;

    private TextView nameView = null;     // Device Name
    private TextView ipView = null;
    private TextView fwView = null;
    private TextView inputView = null;
    private TextView descriptionView = null;
    private Button powerButton = null;   // Button1
    private ImageView iconView = null;
    private TextView powerView =null;
    private SeekBar whiteSlider;
    private SeekBar gainSlider;
    private SeekBar tempSlider;
    private SeekBar brightnessSlider;
    private Switch colorSwitch;
    View colorPreview;
    private TextView whiteLabel;
    private TextView gainLabel;
    private TextView tempLabel;
    private TextView brightnessLabel;

    /**
     * Looks up the card's widgets and wires every listener; the credentials are captured by the
     * listeners and passed to each HTTP request, the login fragment and the firmware update.
     */
    public BulbViewHolder(final View view, final Context context, final String httpLogin, final String httpPassword) {
        super(view);

        nameView = view.findViewById(R.id.name);
        ipView = view.findViewById(R.id.ip);
        TextView macView = view.findViewById(R.id.mac);
        fwView = view.findViewById(R.id.fw);
        inputView = view.findViewById(R.id.input1_label);
        descriptionView = view.findViewById(R.id.description);
        powerButton = view.findViewById(R.id.button1);
        iconView = view.findViewById(R.id.icon);
        powerView = view.findViewById(R.id.power);
        // Hidden until bind receives a light/0/power value.
        powerView.setVisibility(View.GONE);
        whiteSlider = view.findViewById(R.id.sliderWhite);
        gainSlider = view.findViewById(R.id.sliderGain);
        tempSlider = view.findViewById(R.id.sliderTemp);
        brightnessSlider = view.findViewById(R.id.sliderBrightness);
        colorSwitch = view.findViewById(R.id.color);
        colorPreview = view.findViewById(R.id.selectedColor);
        whiteLabel = view.findViewById(R.id.white);
        gainLabel = view.findViewById(R.id.gain);
        tempLabel = view.findViewById(R.id.temp);
        brightnessLabel = view.findViewById(R.id.brightness);

        colorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // bind calls setChecked while statusUpdating is true, which lands here and is
                // ignored; switchBusy drops a second flip within the 1 s window.
                if(!statusUpdating && !switchBusy) {
                    switchBusy = true;
                    if (isChecked) {
                        mode = "color";
                        tempSlider.setVisibility(View.GONE);
                        brightnessSlider.setVisibility(View.GONE);
                        whiteSlider.setVisibility(View.VISIBLE);
                        gainSlider.setVisibility(View.VISIBLE);
                        tempLabel.setVisibility(View.GONE);
                        brightnessLabel.setVisibility(View.GONE);
                        whiteLabel.setVisibility(View.VISIBLE);
                        gainLabel.setVisibility(View.VISIBLE);
                    } else {
                        mode = "white";
                        tempSlider.setVisibility(View.VISIBLE);
                        brightnessSlider.setVisibility(View.VISIBLE);
                        whiteSlider.setVisibility(View.GONE);
                        gainSlider.setVisibility(View.GONE);
                        tempLabel.setVisibility(View.VISIBLE);
                        brightnessLabel.setVisibility(View.VISIBLE);
                        whiteLabel.setVisibility(View.GONE);
                        gainLabel.setVisibility(View.GONE);
                    }
                    // MQTT sends the whole state with turn=on via sendState, while LAN only
                    // changes the mode setting and leaves the other values as the device has them.
                    if (mqttMode) {
                        sendState(context, httpLogin, httpPassword);
                    } else if (lanMode) {
                        String url = "http://" + ip + "/settings?mode=" + mode;
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    } else if (cloudMode) ;
                    // Handler() uses the calling thread's looper, so the reset runs on the UI
                    // thread after 1000 ms; until then bind keeps the user's mode.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchBusy=false;
                        }
                    }, 1000);
                }

            }
        });

        // Taps on the preview go to ColorPickerOpener, whose listener writes red, green and blue
        // back to this holder.
        colorPreview.setOnClickListener(new ColorPickerOpener(this, context, httpLogin, httpPassword));

        whiteSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Marks a drag so a status arriving mid-drag does not move the thumb.
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is read only on release, so one drag sends one command rather than one
                // per progress step.
                whiteValue = whiteSlider.getProgress();
                sendState(context, httpLogin, httpPassword);
                // dragging stays set for 1 s after release, so a status sent before the device
                // applied the new value cannot snap the slider back.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                }, 1000);
            }
        });

        gainSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same pattern as the white slider: progress is stored as-is and the full state is
                // sent once on release.
                gainValue = gainSlider.getProgress();
                sendState(context, httpLogin, httpPassword);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                }, 1000);
            }
        });


        tempSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts steps to kelvin; e.g. progress 0 gives 3000 K and progress 100 gives
                // 6500 K.
                tempValue = tempSlider.getProgress() * 35 + 3000;
                sendState(context, httpLogin, httpPassword);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                }, 1000);
            }
        });

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is stored as raw progress with no scaling, unlike temperature.
                brightnessValue = brightnessSlider.getProgress();
                sendState(context, httpLogin, httpPassword);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                }, 1000);
            }
        });




        // long click on device name opens the login fragment for this device
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Fragment loginFragment = new LoginFragment();
                Bundle loginArgs = new Bundle();
                loginArgs.putString("ip", ip);
                loginArgs.putString("httpLogin", httpLogin);
                loginArgs.putString("httpPassword", httpPassword);
                loginFragment.setArguments(loginArgs);

                // The context must be an AppCompatActivity or this cast throws ClassCastException;
                // the fragment replaces the container and Back returns to the list.
                FragmentTransaction tran = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                tran.replace(R.id.container, loginFragment);
                tran.addToBackStack(null);
                tran.commit();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens the device's own web page over plain HTTP in whatever app handles the view
                // intent.
                String url = "http://" + ip;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return false;
            }
        });

        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While offline the click does nothing in every mode.
                if (!offline) {
                    if (mqttMode) {
                        // Sends turn=toggle together with the full cached state, so mode, color,
                        // white, gain, temp and brightness go along with the toggle.
                        String msg = "{\"turn\":\"toggle\",\"mode\":\"" + mode + "\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + whiteValue + ",\"gain\":" + gainValue + ",\"temp\":" + tempValue + ",\"brightness\":" + brightnessValue + ",\"effect\":0}";
                        MainActivity.publishMqtt(msg, "shellies/" + deviceId + "/color/0/set");
                    }
                    else if(lanMode) {
                        // On LAN the toggle carries no color data; the device keeps its current
                        // settings.
                        String url = "http://" + ip + "/light/0?turn=toggle";
                        MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
                    }
                    else if(cloudMode) ;
                }
            }
        });

        // The firmware dialog opens only when bind has set hasUpdate.
        fwView.setOnLongClickListener(new FirmwareUpgradeListener(this, context, httpLogin, httpPassword));

    }

    /**
     * Pushes the whole cached state with turn=on, so changing any slider or color also switches
     * the light on. The MQTT topic is built from deviceId, which bind sets to the device name.
     */
    final void sendState(Context context, String httpLogin, String httpPassword) {
        if (mqttMode)  {
            // Skipped while bind is applying a status, so values just read from the device are not
            // published back; the LAN branch has no such check.
            if (!statusUpdating) {
                String msg = "{\"turn\":\"on\",\"mode\":\"" + mode + "\",\"red\":" + red + ",\"green\":" + green + ",\"blue\":" + blue + ",\"white\":" + whiteValue + ",\"gain\":" + gainValue + ",\"temp\":" + tempValue + ",\"brightness\":" + brightnessValue + ",\"effect\":0}";
                MainActivity.publishMqtt(msg, "shellies/" + deviceId + "/color/0/set");
            }
        }
        else if(lanMode) {
            // Same fields as the MQTT JSON, as query parameters of a GET to /color/0; effect is
            // always 0.
            String url = "http://" + ip + "/color/0?turn=on&mode=" + mode + "&red=" + red + "&green=" + green + "&blue=" + blue + "&white=" + whiteValue + "&gain=" + gainValue + "&temp=" + tempValue + "&brightness=" + brightnessValue + "&effect=0";
            MainActivity.sendAuthenticatedGet(context, url, httpLogin, httpPassword);
        }
        else if(cloudMode) ;
    }

    /**
     * Returns {red, green, blue}; red is fixed at 255 and the int casts truncate toward zero. For
     * 3000 K: green = (int)(e^(-0.980) * -265.254 + 280.275) = (int)180.7 = 180, blue =
     * (int)(e^(-0.767) * -528.686 + 353.364) = (int)107.7 = 107, giving (255, 180, 107).
     */
    private int[] kelvinToRgb(int kelvin) {
        // Approximates the RGB preview color for a white color temperature
        int[] rgb = new int[3];
        int green = (int) (Math.exp(kelvin / -3061.16949) * -265.25401 + 280.27472);
        int blue = (int) (Math.exp(kelvin / -3913.21068) * -528.68618 + 353.36383);
        rgb[0] = 255;
        rgb[1] = green;
        rgb[2] = blue;
        return rgb;
    }

    /**
     * Applies every entry of device.getParameters() by key, then refreshes the name, IP/MAC,
     * firmware, input and description views, the offline state and the transport flags. Keys not
     * listed in the switch are only logged.
     */
    public void bind(Device device, Context context) {

        Iterator<Map.Entry<String, String>> iter = device.getParameters().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            Log.d("bulb", key + ": " + val);

            // Set for each entry so the switch listener and the MQTT send stay quiet while widgets
            // are changed here.
            statusUpdating = true;
            switch(key) {
                case "color/0/status":
                    try {
                        // A missing or mistyped field throws JSONException, caught below; fields
                        // assigned before the failing one keep their new values while the rest
                        // keep the old ones.
                        JSONObject json = new JSONObject(val);
                        // add to UI
                        if (json.getBoolean("ison")) {
                            powerButton.setText("on");
                            powerState = "on";
                        } else {
                            powerButton.setText("off");
                            powerState = "off";
                        }
                        brightnessValue = json.getInt("brightness");
                        tempValue = json.getInt("temp");
                        whiteValue = json.getInt("white");
                        gainValue = json.getInt("gain");
                        red = json.getInt("red");
                        green = json.getInt("green");
                        blue = json.getInt("blue");

                        // While switchBusy is set, a mode the user just chose is not overwritten,
                        // in the field or on screen, by an older status.
                        if(!switchBusy) mode = json.getString("mode");
                        // When switchBusy is set, mode is the user's choice and the layout and
                        // preview stay as the switch listener left them.
                        if(mode.equals("color")) {
                            if(!switchBusy) {
                                // Triggers the switch listener, which does nothing because
                                // statusUpdating is already true.
                                colorSwitch.setChecked(true);
                                tempSlider.setVisibility(View.GONE);
                                brightnessSlider.setVisibility(View.GONE);
                                whiteSlider.setVisibility(View.VISIBLE);
                                gainSlider.setVisibility(View.VISIBLE);
                                tempLabel.setVisibility(View.GONE);
                                brightnessLabel.setVisibility(View.GONE);
                                whiteLabel.setVisibility(View.VISIBLE);
                                gainLabel.setVisibility(View.VISIBLE);
                                colorPreview.setBackgroundColor(Color.rgb(red, green, blue));
                            }
                        }
                        else {
                            // In white mode the preview shows the kelvinToRgb approximation of
                            // tempValue instead of the red, green and blue values.
                            if(!switchBusy) {
                                colorSwitch.setChecked(false);
                                tempSlider.setVisibility(View.VISIBLE);
                                brightnessSlider.setVisibility(View.VISIBLE);
                                whiteSlider.setVisibility(View.GONE);
                                gainSlider.setVisibility(View.GONE);
                                tempLabel.setVisibility(View.VISIBLE);
                                brightnessLabel.setVisibility(View.VISIBLE);
                                whiteLabel.setVisibility(View.GONE);
                                gainLabel.setVisibility(View.GONE);
                                // calculate color
                                colorPreview.setBackgroundColor(Color.rgb(kelvinToRgb(tempValue)[0], kelvinToRgb(tempValue)[1],kelvinToRgb(tempValue)[2]));
                            }
                        }
                        // Slider positions follow the status only when no slider is being dragged;
                        // the cached values above are updated either way.
                        if (!dragging) {
                            brightnessSlider.setProgress(brightnessValue);
                            gainSlider.setProgress(gainValue);
                            // Inverse of the temp slider mapping; e.g. 4400 K gives (4400 - 3000)
                            // / 35.0 = 40.
                            tempSlider.setProgress((int) ((tempValue-3000) / 35.0));
                            whiteSlider.setProgress(whiteValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // A bare power value, shown on the power button as received.
                case "color/0":
                    powerButton.setText(val);
                    powerState = val;
                    break;
                case "light/0/power":
                    // Double.parseDouble throws NumberFormatException out of bind on a non-numeric
                    // value. The text pairs the newest power with the last energy value, which
                    // stays 0 until an energy entry arrives.
                    power = Double.parseDouble(val);
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy  ));
                    powerView.setVisibility(View.VISIBLE);
                    break;
                case "light/0/energy":
                    // The reported value is divided by 60000 before display; e.g. 120000 shows as
                    // 2.00 kWh. The view is not made visible here, so it stays hidden until a
                    // power entry has arrived.
                    energy = Double.parseDouble(val) / 60000.0;
                    powerView.setText(String.format(Locale.getDefault(), "%s: %.2f W / %.2f kWh", context.getString(R.string.power), power, energy  ));
                    break;
                default:
                    break;
            }
            // These posts can only run after bind returns on the UI thread, so statusUpdating
            // stays true for the whole loop and about 100 ms after it.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusUpdating = false;
                }
            }, 100);
        }
        // The suffix reflects the first true flag in the order MQTT, cloud, LAN, while senders
        // check MQTT, LAN, cloud; with none set the name text is left as it was.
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
        if (device.getNewFw()) {
            hasUpdate = true;
            fwView.setTextColor(Color.RED);
        } else {
            hasUpdate = false;
            fwView.setTextColor(Color.BLACK);
        }
        if (!"".equals(device.getInput1())) {
            inputView.setText(device.getInput1());
        } else {
            inputView.setText(context.getString(R.string.input_1));
        }
        if (!"".equals(device.getDescription())) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        deviceId = device.getName();
        ip = device.getIp();
        // offline comes from the input-1 enabled flag, not from a connectivity check.
        offline = !device.getInput1Enabled();
        // Disabling the sliders and preview stops commands from them; the power button stays
        // enabled, but its click checks offline.
        if (offline) {
            powerButton.setTextColor(Color.RED);
            tempSlider.setEnabled(false);
            brightnessSlider.setEnabled(false);
            whiteSlider.setEnabled(false);
            gainSlider.setEnabled(false);
            colorPreview.setEnabled(false);


        } else {
            powerButton.setTextColor(Color.BLACK);
            tempSlider.setEnabled(true);
            brightnessSlider.setEnabled(true);
            whiteSlider.setEnabled(true);
            gainSlider.setEnabled(true);
            colorPreview.setEnabled(true);
        }
        // The transport flags are set last, so the loop above ran with the previous bind's flags;
        // nothing in the loop sends, so only later user actions use the new ones.
        mqttMode = (device.getMqttDevice()) ? Boolean.TRUE : Boolean.FALSE;
        lanMode = (device.getLanDevice()) ? Boolean.TRUE : Boolean.FALSE;
        cloudMode = (device.getCloudDevice()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Long-click handler for the firmware label that asks for confirmation before starting an
     * update.
     */
    static class FirmwareUpgradeListener implements View.OnLongClickListener {
        final BulbViewHolder bulbViewHolder;
        final Context context;
        final String httpLogin;
        final String httpPassword;

        FirmwareUpgradeListener(BulbViewHolder bulbViewHolder, Context context, String httpLogin, String httpPassword) {
            this.bulbViewHolder = bulbViewHolder;
            this.context = context;
            this.httpLogin = httpLogin;
            this.httpPassword = httpPassword;
        }

        @Override
        public boolean onLongClick(View view) {
            // hasUpdate comes from device.getNewFw() in the last bind; without it the long click
            // does nothing.
            if (bulbViewHolder.hasUpdate) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));
                // The confirm button runs UpgradeConfirmListener; cancel only dismisses.
                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeConfirmListener(this));
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return false;
        }
    }

    /**
     * Positive-button handler that hands the device name, IP, transport flags and credentials to
     * MainActivity.startFirmwareUpdate.
     */
    static class UpgradeConfirmListener implements DialogInterface.OnClickListener {
        final FirmwareUpgradeListener firmwareUpgradeListener;

        UpgradeConfirmListener(FirmwareUpgradeListener firmwareUpgradeListener) {
            this.firmwareUpgradeListener = firmwareUpgradeListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The holder's fields are read when the button is pressed, so if the holder was
            // rebound while the dialog was open, the update targets the newly bound device.
            MainActivity.startFirmwareUpdate(
                    firmwareUpgradeListener.bulbViewHolder.deviceId,
                    firmwareUpgradeListener.bulbViewHolder.ip,
                    firmwareUpgradeListener.context,
                    firmwareUpgradeListener.bulbViewHolder.mqttMode,
                    firmwareUpgradeListener.bulbViewHolder.lanMode,
                    firmwareUpgradeListener.bulbViewHolder.cloudMode,
                    firmwareUpgradeListener.httpLogin,
                    firmwareUpgradeListener.httpPassword);
        }
    }
}
