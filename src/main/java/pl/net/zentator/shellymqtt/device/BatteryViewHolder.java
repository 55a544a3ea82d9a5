/*
 * Binds one battery-powered device to a list row and wires its long-press actions. The constructor
 * looks up the row's views and attaches the listeners once. bind then stores deviceId, ip, the
 * transport flags and updateAvailable in fields that those listeners read when pressed, so each
 * action targets the device bound last. A firmware long-press goes through UpdateLongClickListener
 * and UpdateDialogClickListener, which read these package-private fields directly.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.ui.fragments.LoginFragment;

public class BatteryViewHolder extends RecyclerView.ViewHolder {
    /**
     * Name of the last bound device, passed to the firmware update as the device id; empty until
     * bind runs.
     */
    String deviceId = "";
    String ip = "";
    /**
     * Set from the device's new-firmware flag in bind; UpdateLongClickListener shows its dialog
     * only while this is true.
     */
    Boolean updateAvailable = false;
    /**
     * Transport flags copied from the device in bind and passed on to the firmware update request.
     */
    Boolean mqtt = false;
    Boolean cloud = false;
    Boolean lan = false;

    private TextView nameView;
    private TextView modeView;
    private TextView firmwareView;
    private TextView ipView;
    private TextView input1LabelView;
    private TextView descriptionView;
    private ImageView iconView;
    private TextView batteryView;

    /**
     * login and password are captured by the listeners and handed to the login screen and the
     * firmware update; context must be an AppCompatActivity, since the name long-press casts it to
     * one to reach its fragment manager.
     */
    public BatteryViewHolder(View itemView, Context context, String login, String password) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        modeView = itemView.findViewById(R.id.mode);
        firmwareView = itemView.findViewById(R.id.fw);
        ipView = itemView.findViewById(R.id.ip);
        TextView macView = itemView.findViewById(R.id.mac);
        input1LabelView = itemView.findViewById(R.id.input1_label);
        descriptionView = itemView.findViewById(R.id.description);
        iconView = itemView.findViewById(R.id.icon);
        batteryView = itemView.findViewById(R.id.battery);
        nameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens the login screen for the current ip in the container view; adding the
                // transaction to the back stack lets Back return to this list. Returning false
                // leaves the long click unconsumed.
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
        firmwareView.setOnLongClickListener(new UpdateLongClickListener(this, context, login, password));
        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens the device's own page in a browser, using the ip of the last bound device
                // as read at press time.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                context.startActivity(i);
                return false;
            }
        });
    }

    public void bind(Device device, Context context) {
        Map<String, String> params = device.getParameters();
        // Only the two keys below change the row and any other parameter is ignored; a
        // sensor/battery value of 87 shows as the battery label followed by ": 87%".
        for (Map.Entry<String, String> item : params.entrySet()) {
            String key = item.getKey();
            String value = item.getValue();
            switch (key) {
                case "sensor/battery":
                    batteryView.setText(String.format("%s: %s%%", context.getString(R.string.battery), value));
                    break;
                case "input_event/0":
                    JSONObject eventJson;
                    try {
                        // The event JSON needs both event and event_cnt; if either is missing or
                        // the text is not JSON, the exception is printed and the mode line keeps
                        // its previous text. An empty event shows as ---, so
                        // {"event":"","event_cnt":4} ends in "--- / 4".
                        eventJson = new JSONObject(value);
                        String eventType = eventJson.getString("event");
                        int counter = eventJson.getInt("event_cnt");
                        if (eventType.isEmpty()) eventType = "---";
                        modeView.setText(String.format("%s: %s / %d", context.getString(R.string.last_command), eventType, counter));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // MQTT wins over CLOUD and CLOUD over LAN; with none set the name view is not updated.
        if (device.getMqttDevice())
            nameView.setText(device.getName() + " [MQTT]");
        else if (device.getCloudDevice())
            nameView.setText(device.getName() + " [CLOUD]");
        else if (device.getLanDevice())
            nameView.setText(device.getName() + " [LAN]");
        firmwareView.setText("FW: " + device.getFwVersion());
        // Red text marks an available update, and updateAvailable arms the firmware long-press.
        if (device.getNewFw()) {
            updateAvailable = true;
            firmwareView.setTextColor(Color.RED);
        } else {
            updateAvailable = false;
            firmwareView.setTextColor(Color.BLACK);
        }
        // An empty input name falls back to the literal "input 1"; the description line is hidden
        // when empty.
        if (!device.getInput1().equals("")) input1LabelView.setText(device.getInput1());
        else
            input1LabelView.setText("input 1");
        if (!device.getDescription().equals("")) {
            descriptionView.setText(context.getString(R.string.desc) + ": " + device.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        ipView.setText(String.format("LAN: %s / %s", device.getIp(), device.getMac()));
        // Stored after the views are filled so that the listeners set up in the constructor act on
        // this device.
        deviceId = device.getName();
        ip = device.getIp();
        if (!device.getInput1Enabled()) {
        } else {
        }
        mqtt = device.getMqttDevice();
        lan = device.getLanDevice();
        cloud = device.getCloudDevice();
    }
}
