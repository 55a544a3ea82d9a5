/*
 * Turns the caller's device list into a mixed list of rows, with one holder class per device
 * family. The search text set through getFilter() and the caller's refills meet in refresh(),
 * which rebuilds shownDevices, the only list the row callbacks read. For each position,
 * getItemViewType() maps the name prefix to a type constant. onCreateViewHolder() then builds the
 * matching holder with the context and HTTP credentials, and onBindViewHolder() casts back by that
 * same type before binding. The three switches must stay in step, or a holder would be created or
 * cast as the wrong class.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.net.zentator.shellymqtt.device.BatteryViewHolder;
import pl.net.zentator.shellymqtt.device.BulbViewHolder;
import pl.net.zentator.shellymqtt.device.DeviceDetailViewHolder;
import pl.net.zentator.shellymqtt.device.DeviceItemViewHolder;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder2;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder3;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder4;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder5;
import pl.net.zentator.shellymqtt.device.DeviceViewHolder6;
import pl.net.zentator.shellymqtt.device.DualRelayViewHolder;
import pl.net.zentator.shellymqtt.device.EmeterViewHolder;
import pl.net.zentator.shellymqtt.device.InputViewHolder;
import pl.net.zentator.shellymqtt.device.LightViewHolder;
import pl.net.zentator.shellymqtt.device.PowerMeterViewHolder;
import pl.net.zentator.shellymqtt.device.RelayViewHolder;
import pl.net.zentator.shellymqtt.device.SingleRelayViewHolder;

/**
 * Device list adapter. It shows the devices of the caller's list whose name or description
 * contains the search text, and picks each row's holder from the device name's prefix, the part
 * before the first '-'.
 */
public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * These are the view types RecyclerView pools holders by, so each value must be distinct.
     * TYPE_ITEM is also where every unknown prefix lands through the switch defaults.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_RELAY = 1;
    private static final int TYPE_DEVICE = 2;
    private static final int TYPE_SINGLE_RELAY = 3;
    private static final int TYPE_POWER_METER = 4;
    private static final int TYPE_DUAL_RELAY = 5;
    private static final int TYPE_ROLLER = 6;
    private static final int TYPE_DEVICE2 = 7;
    private static final int TYPE_DEVICE3 = 8;
    private static final int TYPE_DEVICE4 = 9;
    private static final int TYPE_DEVICE5 = 10;
    private static final int TYPE_DEVICE6 = 11;
    private static final int TYPE_LIGHT = 12;
    private static final int TYPE_BULB = 13;
    private static final int TYPE_INPUT = 14;
    private static final int TYPE_BATTERY = 15;
    private static final int TYPE_EMETER = 16;

    private Context context;
    /**
     * The caller's list, refilled by the caller before each refresh().
     */
    private List<Device> deviceList;
    /**
     * A filtered snapshot, rebuilt as a new list on each refresh. Positions in the row callbacks
     * index this list, not deviceList.
     */
    private List<Device> shownDevices = new ArrayList<>();
    /**
     * An empty search text keeps every device, since contains("") is true for any string.
     */
    private String filterText = "";
    /**
     * Stays empty until setCredentials is called. Holders created before then keep the values they
     * were given.
     */
    private String httpLogin = "";
    private String httpPassword = "";

    public DeviceAdapter(Context context, List<Device> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
        // Filtering once in the constructor gives the first layout pass its rows before any search
        // is entered.
        shownDevices = filterDevices();
    }

    /**
     * Holders take the credentials when they are created, so this must come before the rows.
     */
    public void setCredentials(String user, String password) {
        httpLogin = user;
        httpPassword = password;
    }

    /**
     * Applies the current search text to the caller's list again and redraws the rows.
     */
    public void refresh() {
        shownDevices = filterDevices();
        notifyDataSetChanged();
    }

    private List<Device> filterDevices() {
        List<Device> result = new ArrayList<>();
        // Both sides are lower-cased, so the match ignores case: the query "Kitchen" keeps a
        // device described as "kitchen lamp".
        String query = filterText.toLowerCase();
        for (Device device : deviceList) {
            if (device.getName().toLowerCase().contains(query)
                    || device.getDescription().toLowerCase().contains(query)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Only the search text is taken on the filter thread. The list itself is filtered on the main
     * thread, where the caller refills it.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = (constraint == null) ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, so storing the text and rebuilding the
                // list happen there together.
                filterText = (String) results.values;
                refresh();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        Device device = shownDevices.get(position);
        // Example: "shellyplug-s-x" splits to ["shellyplug", "s", "x"], which gives
        // TYPE_POWER_METER. A name with no '-', such as "shelly1", is a single part and still
        // matches its case.
        String[] nameParts = device.getName().split("-");
        // split drops trailing empty parts, so a name made only of '-' characters gives an empty
        // array. An empty name gives one empty part, which falls to the default.
        if (nameParts.length == 0) {
            return TYPE_ITEM;
        }
        // The String switch is case-sensitive, so the mixed-case prefixes match only as written;
        // "shellyvintage" would fall to the default.
        switch (nameParts[0]) {
            case "shelly1":         return TYPE_RELAY;
            case "shelly1pm":       return TYPE_DEVICE;
            case "shelly1l":        return TYPE_SINGLE_RELAY;
            case "shellyplug":
                // "shellyplug-s-..." is the plug S.
                if (nameParts.length > 1 && nameParts[1].equals("s")) return TYPE_POWER_METER;
                return TYPE_SINGLE_RELAY;
            // One prefix has two layouts. The roller flag is read each time the type is asked for,
            // so a change to it takes effect at the next refresh or notify.
            case "shellyswitch25":
                if (device.getRollerDevice()) return TYPE_ROLLER;
                return TYPE_DUAL_RELAY;
            case "shellyuni":       return TYPE_DEVICE5;
            // Both dimmer prefixes share one holder and one layout.
            case "shellydimmer":    return TYPE_DEVICE3;
            case "shellydimmer2":   return TYPE_DEVICE3;
            case "ShellyVintage":   return TYPE_DEVICE6;
            case "ShellyBulbDuo":   return TYPE_LIGHT;
            case "shellybulb":      return TYPE_BULB;
            case "shellycolorbulb": return TYPE_DEVICE2;
            case "shellyrgbw2":     return TYPE_DEVICE4;
            case "shellyix3":       return TYPE_INPUT;
            case "shellybutton1":   return TYPE_BATTERY;
            case "shellyem":        return TYPE_EMETER;
            default:                return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder except the default receives the credentials as they stand at creation time;
        // DeviceItemViewHolder receives only the context.
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_RELAY:
                return new RelayViewHolder(inflate(inflater, R.layout.item_relay, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE:
                return new DeviceViewHolder(inflate(inflater, R.layout.item_device, parent), context, httpLogin, httpPassword);
            case TYPE_SINGLE_RELAY:
                return new SingleRelayViewHolder(inflate(inflater, R.layout.item_single_relay, parent), context, httpLogin, httpPassword);
            case TYPE_POWER_METER:
                return new PowerMeterViewHolder(inflate(inflater, R.layout.item_power_meter, parent), context, httpLogin, httpPassword);
            case TYPE_DUAL_RELAY:
                return new DualRelayViewHolder(inflate(inflater, R.layout.item_dual_relay, parent), context, httpLogin, httpPassword);
            case TYPE_ROLLER:
                return new DeviceDetailViewHolder(inflate(inflater, R.layout.item_device_detail, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE2:
                return new DeviceViewHolder2(inflate(inflater, R.layout.item_device2, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE3:
                return new DeviceViewHolder3(inflate(inflater, R.layout.item_device3, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE4:
                return new DeviceViewHolder4(inflate(inflater, R.layout.item_device4, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE5:
                return new DeviceViewHolder5(inflate(inflater, R.layout.item_device5, parent), context, httpLogin, httpPassword);
            case TYPE_DEVICE6:
                return new DeviceViewHolder6(inflate(inflater, R.layout.item_device6, parent), context, httpLogin, httpPassword);
            case TYPE_LIGHT:
                return new LightViewHolder(inflate(inflater, R.layout.item_light, parent), context, httpLogin, httpPassword);
            case TYPE_BULB:
                return new BulbViewHolder(inflate(inflater, R.layout.item_bulb, parent), context, httpLogin, httpPassword);
            case TYPE_INPUT:
                return new InputViewHolder(inflate(inflater, R.layout.item_input, parent), context, httpLogin, httpPassword);
            case TYPE_BATTERY:
                return new BatteryViewHolder(inflate(inflater, R.layout.item_battery, parent), context, httpLogin, httpPassword);
            case TYPE_EMETER:
                return new EmeterViewHolder(inflate(inflater, R.layout.item_emeter, parent), context, httpLogin, httpPassword);
            default:
                return new DeviceItemViewHolder(inflate(inflater, R.layout.item_device_item, parent), context);
        }
    }

    private View inflate(LayoutInflater inflater, int layout, ViewGroup parent) {
        // With attachToRoot false, RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Device device = shownDevices.get(position);
        // The switch uses the holder's own type rather than recomputing it from the device, so
        // each cast matches the class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case TYPE_RELAY:
                ((RelayViewHolder) holder).bind(device, context);
                break;
            case TYPE_DEVICE:
                ((DeviceViewHolder) holder).bind(device, context);
                break;
            case TYPE_SINGLE_RELAY:
                ((SingleRelayViewHolder) holder).bind(device, context);
                break;
            case TYPE_POWER_METER:
                ((PowerMeterViewHolder) holder).bind(device, context);
                break;
            case TYPE_DUAL_RELAY:
                ((DualRelayViewHolder) holder).bind(device, context);
                break;
            case TYPE_ROLLER:
                ((DeviceDetailViewHolder) holder).bindDevice(device, context);
                break;
            case TYPE_DEVICE2:
                ((DeviceViewHolder2) holder).bindDevice(device, context);
                break;
            case TYPE_DEVICE3:
                ((DeviceViewHolder3) holder).bind(device, context);
                break;
            case TYPE_DEVICE4:
                ((DeviceViewHolder4) holder).bind(device, context);
                break;
            case TYPE_DEVICE5:
                ((DeviceViewHolder5) holder).bind(device, context);
                break;
            case TYPE_DEVICE6:
                ((DeviceViewHolder6) holder).bind(device, context);
                break;
            case TYPE_LIGHT:
                ((LightViewHolder) holder).bind(device, context);
                break;
            case TYPE_BULB:
                ((BulbViewHolder) holder).bind(device, context);
                break;
            case TYPE_INPUT:
                ((InputViewHolder) holder).bind(device, context);
                break;
            case TYPE_BATTERY:
                ((BatteryViewHolder) holder).bind(device, context);
                break;
            case TYPE_EMETER:
                ((EmeterViewHolder) holder).bind(device, context);
                break;
            default:
                ((DeviceItemViewHolder) holder).bind(device, context);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return shownDevices.size();
    }
}
