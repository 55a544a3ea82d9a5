/*
 * Shows one dimmable light device in a list row and turns the row's controls into commands for it.
 * bind copies a Device's parameter map and settings into the views and into fields that the click
 * and slider handlers read later: the brightness level, the name used in MQTT topics, the IP used
 * in HTTP URLs, the disabled flag and the transport flags. Each command goes over MQTT when that
 * flag is set, else as an authenticated HTTP GET when the LAN flag is set, so nothing is sent
 * before the first bind sets a flag. A long press on the firmware line opens an upgrade dialog
 * when bind saw newer firmware.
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

public class DeviceViewHolder6 extends RecyclerView.ViewHolder {

    private TextView nameView, powerView, temperatureView, ipView, fwView, input1View, descriptionView;
    private Button toggleButton, decreaseButton, increaseButton;
    private TextView brightnessPercentView;
    private ImageView iconView;
    private SeekBar brightnessSlider;

    /**
     * Last known brightness in percent, starting at 50. bind overwrites it with the device's
     * reported value, so the plus and minus buttons step from whatever was last seen.
     */
    int brightness;
    /**
     * Set by bind from the input-1-enabled setting. While it is true the three buttons do nothing
     * and bind also disables the slider.
     */
    private Boolean disabled = false;
    Boolean updateAvailable= false;
    /**
     * True from the moment the user grabs the slider until one second after release.
     */
    private Boolean sliding=false;
    private Boolean on = false;
    /**
     * Transport flags, written at the end of bind and checked by every control in the order MQTT,
     * LAN, cloud, so at most one branch runs per action.
     */
    Boolean mqtt = false;
    Boolean lan = false;
    Boolean cloud = false;
    /**
     * True while bind handles one parameter entry; sendBrightness publishes nothing while it is
     * set.
     */
    private Boolean ignoreEvents = false;
    /**
     * Both are reset to zero at the start of each bind, so the power line shows 0 for a value
     * whose entry has not been read yet.
     */
    private double energyKwh = 0.0D;
    private double powerW = 0.0D;
    /**
     * Set to the device name by bind and used as the middle part of the MQTT topic
     * shellies/<deviceId>/light/0/set.
     */
    String deviceId = "";
    String ip = "";

    /**
     * Looks up the row's views once and attaches all handlers. The handlers keep the context,
     * login and password given here, and the name long press casts the context to
     * AppCompatActivity.
     */
    public DeviceViewHolder6(View itemView, Context context, String httpLogin, String httpPassword) {
        super(itemView);
        brightness=50;
        nameView=itemView.findViewById(R.id.name);
        powerView=itemView.findViewById(R.id.power);
        TextView energyView=itemView.findViewById(R.id.energy);
        temperatureView=itemView.findViewById(R.id.temperature);
        ipView=itemView.findViewById(R.id.ip);
        TextView macView=itemView.findViewById(R.id.mac);
        fwView=itemView.findViewById(R.id.fw);
        input1View=itemView.findViewById(R.id.input1_label);
        descriptionView=itemView.findViewById(R.id.description);
        toggleButton=itemView.findViewById(R.id.button3);
        increaseButton=itemView.findViewById(R.id.button2);
        decreaseButton=itemView.findViewById(R.id.button1);
        brightnessPercentView=itemView.findViewById(R.id.brightnessProcent);
        iconView=itemView.findViewById(R.id.icon);
        brightnessSlider=itemView.findViewById(R.id.sliderBrightness);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliding=true;

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A slider dropped at 0 is sent as 1, so the slider never requests brightness 0;
                // for example progress 0 gives brightness=1 in the URL.
                brightness = brightnessSlider.getProgress();
                if (brightness == 0) brightness=1;
                if (mqtt) {
                    // The MQTT path also sends turn on, while the LAN URL only sets brightness.
                    sendBrightness();
                }
                else if (lan) {
                        String URL= "http://" +ip+"/light/0?brightness="+brightness;
                        MainActivity.sendAuthenticatedGet(context, URL, httpLogin, httpPassword);
                    }
                else if (cloud) {


                }
                // keep the slider from being moved by incoming status updates for a moment
                // Until sliding is cleared, bind() leaves the slider where the user dropped it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sliding=false;
                    }
                }, 1000);
            }
        });

        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the login screen with this device's current IP and the HTTP credentials,
                // and adds it to the back stack so Back returns to the list.
                Fragment loginFragment = new LoginFragment();
                Bundle args=new Bundle();
                args.putString("ip",ip);
                args.putString("httpLogin", httpLogin);
                args.putString("httpPassword", httpPassword);
                loginFragment.setArguments(args);
                FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, loginFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return false;
            }

        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ip));
                context.startActivity(browse);
                return false;
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    if (mqtt) {
                        // The button label is not changed here; it follows the ison value that
                        // bind reads from the next status.
                        MainActivity.publishMqtt("{\"turn\": \"toggle\"}", "shellies/" + deviceId + "/light/0/set");
                    }
                    else if (lan) {
                            String URL= "http://" +ip+"/light/0?turn=toggle";
                            MainActivity.sendAuthenticatedGet(context, URL, httpLogin, httpPassword);
                        }
                    else if (cloud) {


                        }
                    }
                }

        });
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    // Steps down by 10 and clamps at 1, for example 5 becomes -5 and then 1.
                    brightness = brightness-10;
                    if (brightness<1) brightness=1;
                    if (mqtt) {
                        MainActivity.publishMqtt("{\"brightness\": " + brightness + "}", "shellies/" + deviceId + "/light/0/set");
                        }
                    else if (lan) {
                            String URL= "http://" +ip+"/light/0?brightness="+brightness;
                            MainActivity.sendAuthenticatedGet(context, URL, httpLogin, httpPassword);
                            }
                    else if (cloud) {


                        }
                    }
            }
        });
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    // Steps up by 10 and clamps at 100, for example 95 becomes 105 and then 100.
                    brightness = brightness+10;
                    if (brightness>100) brightness=100;
                    if (mqtt) {
                        MainActivity.publishMqtt("{\"brightness\": " + brightness + "}", "shellies/" + deviceId + "/light/0/set");
                        }
                    else if (lan) {
                            String URL= "http://" +ip+"/light/0?brightness="+brightness;
                            MainActivity.sendAuthenticatedGet(context, URL, httpLogin, httpPassword);
                        }
                    else if (cloud) {


                        }
                    }
            }
        });

        // The upgrade listener keeps a reference to this holder and reads its fields on each
        // press, so it sees the values from the latest bind.
        fwView.setOnLongClickListener(new UpgradeClickListener(this,context, httpLogin, httpPassword));

    }


    /**
     * Publishes turn on together with the current brightness to the device's set topic; brightness
     * 40 gives {"turn":"on","brightness":40}.
     */
    private void sendBrightness(){
        String payload;
        if (!ignoreEvents) {
            payload = "{\"turn\":\"on\",\"brightness\":" + brightness + "}";
            MainActivity.publishMqtt(payload, "shellies/" + deviceId + "/light/0/set");
        }

    }


    /**
     * Walks every parameter entry and updates only the views whose key it knows; other keys are
     * ignored. Afterwards it refreshes the labels and state fields that the handlers read.
     */
    public void bind(Device device, Context context) {
        powerW = 0;
        energyKwh = 0;
        for (Map.Entry<String, String> entry : device.getParameters().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            ignoreEvents = true;
            JSONObject jsonObj;
            switch (key) {
            case "light/0/status":
                try {
                    // A status JSON without brightness or ison throws and is only logged. A
                    // brightness read before a missing ison keeps its new value, while the views
                    // stay unchanged.
                    jsonObj = new JSONObject(value);
                    brightness = jsonObj.getInt("brightness");
                    on = jsonObj.getBoolean("ison");
                    if (!sliding) {
                        brightnessSlider.setProgress(brightness);
                    }
                    if (on) {
                        toggleButton.setText("ON");
                    }
                    else {
                        toggleButton.setText("OFF");
                    }
                    // The percent label is updated even while slider movement is held back.
                    brightnessPercentView.setText(String.format(Locale.getDefault(),"%d%%", brightness));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "temperature":
                temperatureView.setText(value+" °C");
                break;
            case "light/0/power":
                // A value that is not a number throws NumberFormatException, which is not caught
                // here, so the rest of bind does not run.
                powerW = Double.parseDouble(value);
                // Both power entries rewrite the whole line, so it shows both real values only
                // after both keys have been read in this bind.
                powerView.setText(
                        String.format(Locale.getDefault(),"%s: %.2f W / %.2f kWh", context.getString(R.string.power),
                                powerW, energyKwh));
                break;
            case "light/0/energy":
                // The raw counter is divided by 60000 before it is shown as kWh; for example
                // 120000 shows as 2.00.
                energyKwh = Double.parseDouble(value) / 60000.0D;
                powerView.setText(
                        String.format(Locale.getDefault(),"%s: %.2f W / %.2f kWh", context.getString(R.string.power),
                                powerW, energyKwh));
                break;
            case "light/0":
                // The raw value replaces the ON/OFF label; whichever of this entry and the status
                // entry comes later in the map decides the text.
                toggleButton.setText(value);

                break;
        }
            ignoreEvents = false;
        }
        // The label suffix follows MQTT, then cloud, then LAN; with none set the name text is left
        // as it was.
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
        // updateAvailable decides whether a long press on the firmware line shows the upgrade
        // dialog.
        if (device.getNewFw()) {
            updateAvailable=true;
            fwView.setTextColor(Color.RED);
        }else {
            updateAvailable = false;
            fwView.setTextColor(Color.BLACK);
        }
        // An empty input name falls back to the default label string.
        if (!"".equals(device.getInput1()))
            input1View.setText(device.getInput1());
        else
            input1View.setText(context.getString(R.string.input_1));
        // An empty description hides the line entirely instead of showing the prefix alone.
        if (!"".equals(device.getDescription())) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            descriptionView.setVisibility(View.GONE);
        }

        deviceId = device.getName();
        // The IP is refreshed on each bind, so later URLs and the login screen use the newest
        // address.
        ip = device.getIp();

        // A disabled input 1 locks the controls and colours the buttons red; enabling it restores
        // black.
        disabled = !(device.getInput1Enabled());
        if (disabled) {
            brightnessSlider.setEnabled(false);
            toggleButton.setTextColor(Color.RED);
            decreaseButton.setTextColor(Color.RED);
            increaseButton.setTextColor(Color.RED);
        } else {
            brightnessSlider.setEnabled(true);
            toggleButton.setTextColor(Color.BLACK);
            decreaseButton.setTextColor(Color.BLACK);
            increaseButton.setTextColor(Color.BLACK);
        }
        // These are set last, so the handlers use the transports the device reported in this bind.
        mqtt = device.getMqttDevice() ? true : false;
        lan=device.getLanDevice() ? true : false;
        cloud = device.getCloudDevice() ? true : false;
    }

    /**
     * Long-press handler for the firmware line. It holds the holder and the credentials, not
     * copies of the device data, so the dialog acts on the holder's current fields.
     */
    static class UpgradeClickListener implements View.OnLongClickListener {

        final DeviceViewHolder6 holder;
        final Context context;
        final String httpLogin;
        final String httpPassword;

        UpgradeClickListener(DeviceViewHolder6 holder, Context context, String httpLogin, String httpPassword){
            this.holder = holder;
            this.context = context;
            this.httpLogin = httpLogin;
            this.httpPassword = httpPassword;
        }

        @Override
        public boolean onLongClick(View v) {
            // Without newer firmware the long press does nothing.
            if (holder.updateAvailable) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.upgrade_fw_message));
                builder.setTitle(context.getString(R.string.upgrade_fw_title));
                builder.setPositiveButton(context.getString(R.string.upgrade_fw), new UpgradeDialogListener(this));
                // Cancel only closes the dialog.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();
            }
            return false;
        }
    }

    /**
     * Runs when the upgrade button is chosen. It reads deviceId, IP and the transport flags from
     * the holder at that moment and passes them, with the credentials, to startFirmwareUpdate.
     */
    static class UpgradeDialogListener implements DialogInterface.OnClickListener {

        final UpgradeClickListener clickListener;

        UpgradeDialogListener(UpgradeClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {


            MainActivity.startFirmwareUpdate(clickListener.holder.deviceId, clickListener.holder.ip, clickListener.context, clickListener.holder.mqtt, clickListener.holder.lan, clickListener.holder.cloud, clickListener.httpLogin, clickListener.httpPassword);
        }
    }
}
