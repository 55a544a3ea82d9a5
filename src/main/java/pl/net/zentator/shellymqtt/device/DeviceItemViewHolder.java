/*
 * Fills one compact list row with a device's name and LAN address, and picks an icon from the
 * model prefix of the name. A long press on the icon opens the device's web page in a browser,
 * using the address stored by the last call to bind.
 */
package pl.net.zentator.shellymqtt.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.R;

public class DeviceItemViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView ipView;
    private ImageView iconView;
    /**
     * Updated by bind and read by the icon's long-press listener, so the browser opens the device
     * that was bound last.
     */
    private String address = "";

    public DeviceItemViewHolder(View itemView, Context context) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name);
        ipView = itemView.findViewById(R.id.ip);
        iconView = itemView.findViewById(R.id.icon);

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + address));
                context.startActivity(browserIntent);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void bind(Device device, Context context) {
        nameView.setText(device.getName());
        ipView.setText("lan: " + device.getIp());
        address = device.getIp();
        // The model is the part of the name before the first dash; for example,
        // "shellyplug-s-ABC123" splits into "shellyplug", "s" and "ABC123".
        String[] nameParts = device.getName().split("-");
        // String.split drops trailing empty strings, so a name made only of dashes gives an empty
        // array and the icon is left unchanged.
        if (nameParts.length > 0) {
            // The match is case-sensitive, so "ShellyVintage" and "ShellyBulbDuo" only match with
            // these capitals, and any prefix not listed shows the unknown icon.
            switch (nameParts[0]) {
                case "shelly1":     iconView.setImageResource(R.drawable.shelly_1);         break;
                case "shelly1l":    iconView.setImageResource(R.drawable.shelly_1l);        break;
                case "shelly1pm":   iconView.setImageResource(R.drawable.shelly_1pm);       break;
                case "shellyswitch25":iconView.setImageResource(R.drawable.shelly_25);      break;
                case "shellybutton1":iconView.setImageResource(R.drawable.shelly_button1);  break;
                case "shellydimmer": iconView.setImageResource(R.drawable.shelly_dimmer);   break;
                case "shellydimmer2": iconView.setImageResource(R.drawable.shelly_dimmer);   break;
                case "shellyuni":   iconView.setImageResource(R.drawable.shelly_uni);       break;
                case "shellyrgbw2": iconView.setImageResource(R.drawable.shelly_rgbw2);     break;
                case "ShellyVintage": iconView.setImageResource(R.drawable.shelly_vintage); break;
                case "shellybulb":  iconView.setImageResource(R.drawable.shelly_bulb);      break;
                case "shellycolorbulb":iconView.setImageResource(R.drawable.shelly_bulb);   break;
                case "ShellyBulbDuo":iconView.setImageResource(R.drawable.shelly_bulb_duo); break;
                case "shellyix3":   iconView.setImageResource(R.drawable.shelly_i3);        break;
                case "shellyplug": {
                    // The second name part tells the two plug types apart: "s" selects the plug S
                    // icon, and anything else selects the plain plug icon.
                    if (nameParts[1].equals("s")) iconView.setImageResource(R.drawable.shelly_plug_s);
                    else iconView.setImageResource(R.drawable.shelly_plug);
                    }
                    break;
                case "shellyem":        iconView.setImageResource(R.drawable.shelly_em);    break;
                case "shelly4pro":      iconView.setImageResource(R.drawable.shelly4pro);    break;
                default: iconView.setImageResource(R.drawable.shelly_unknown); break;
            }
        }
    }
}
