/*
 * Shows stored devices as rows of name, network name, IP and MAC, and lets the list be narrowed by
 * a search text or have rows deleted. Every adapter callback reads through shownDevices(), so row
 * counts, binds and deletes all work on the same list. That list is the filtered copy while a
 * search is active and the caller's list otherwise. A filter run replaces the copy and redraws the
 * rows. A delete works on whichever list is shown and keeps the caller's list in step.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.net.zentator.shellymqtt.cache.CachedDevice;

/**
 * Cached device rows. With no search text the rows are the caller's own list, so refilling it and
 * notifying shows the new content; with search text they are the matching part of it.
 */
public class CachedDevicesAdapter extends RecyclerView.Adapter<CachedDevicesAdapter.ViewHolder> implements Filterable {

    private Context context;
    /**
     * Held by reference, not copied; the caller owns it and may refill it.
     */
    private ArrayList<CachedDevice> devices;
    /**
     * Matching devices while a search text is set, null otherwise.
     */
    private ArrayList<CachedDevice> filteredDevices = null;

    public CachedDevicesAdapter(Context context, ArrayList<CachedDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public Context getContext() {
        return context;
    }

    private ArrayList<CachedDevice> shownDevices() {
        return (filteredDevices != null) ? filteredDevices : devices;
    }

    /**
     * Removes the row, and the stored device of that name in its network.
     */
    public void deleteItem(int pos) {
        // The position indexes the shown list. When a filter is active, the same object is also
        // removed from the caller's list by equality, so clearing the search does not bring the
        // row back.
        CachedDevice device = shownDevices().remove(pos);
        if (filteredDevices != null) {
            devices.remove(device);
        }
        notifyItemRemoved(pos);
        // The store is updated after the row is gone, keyed by name and network ID rather than by
        // list position.
        new DatabaseManager().deleteDevice(device.getName(), device.getNetworkID(), context);
    }

    /**
     * Matches name, network name, IP and MAC, ignoring case. Only the search text is taken on the
     * filter thread; the list is filtered on the main thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint becomes "" so that publishResults can always cast the value to
                // String and lower-case it.
                results.values = (constraint == null) ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                String query = ((String) results.values).toLowerCase();
                // An empty search, such as after the box is cleared, drops the copy so the rows
                // read the caller's list again, including any later refills of it.
                if (query.isEmpty()) {
                    filteredDevices = null;
                } else {
                    filteredDevices = new ArrayList<>();
                    for (CachedDevice device : devices) {
                        if (matches(device.getName(), query) || matches(device.getNetworkName(), query)
                                || matches(device.getIp(), query) || matches(device.getMac(), query)) {
                            filteredDevices.add(device);
                        }
                    }
                }
                // The whole set is notified because both the row count and which devices are shown
                // can change.
                notifyDataSetChanged();
            }
        };
    }

    private static boolean matches(String field, String query) {
        // A null field never matches; the caller has already lower-cased the query.
        return field != null && field.toLowerCase().contains(query);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cached_device_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CachedDevice device = shownDevices().get(position);
        holder.nameView.setText(device.getName());
        holder.networkNameView.setText(device.getNetworkName());
        holder.ipView.setText(device.getIp());
        holder.macView.setText(device.getMac());
    }

    @Override
    public int getItemCount() {
        return shownDevices().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView networkNameView;
        TextView ipView;
        TextView macView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            networkNameView = itemView.findViewById(R.id.network_name);
            ipView = itemView.findViewById(R.id.ip);
            macView = itemView.findViewById(R.id.mac);
        }
    }
}
