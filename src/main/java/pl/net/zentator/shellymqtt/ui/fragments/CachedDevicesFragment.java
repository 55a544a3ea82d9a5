/*
 * Lists the devices stored in the local Realm cache, each tagged with the name of the network it
 * belongs to, and lets the list be filtered from a search box and trimmed by swiping.
 * onViewCreated builds the adapter around the cachedDevices list before loadCachedDevices fills
 * that list and notifies the adapter. A switch on the same screen reads and writes the
 * "enableCaching" flag in the "settings" preferences. Because the instance is retained, the fields
 * outlive a recreated view, and loadCachedDevices clears the device list before refilling it.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import pl.net.zentator.shellymqtt.CachedDevicesAdapter;
import pl.net.zentator.shellymqtt.DatabaseConfig;
import pl.net.zentator.shellymqtt.RealmMigration;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.SwipeToDeleteCallback;
import pl.net.zentator.shellymqtt.cache.CachedDevice;
import pl.net.zentator.shellymqtt.cache.CachedDevices;
import pl.net.zentator.shellymqtt.cache.Network;

public class CachedDevicesFragment extends Fragment {
    CachedDevicesAdapter cachedDevicesAdapter;
    /**
     * Plain copies of the stored rows. The adapter is built on this list object, and
     * loadCachedDevices refills it in place and then notifies the adapter.
     */
    ArrayList<CachedDevice> cachedDevices = new ArrayList<>();
    RealmResults<CachedDevices> cachedDeviceResults;
    RealmResults<Network> cachedNetworks;
    /**
     * Maps each network ID to its display name. Entries are put by ID, so a reload overwrites a
     * name rather than adding a second entry.
     */
    HashMap<String, String> networkNamesByUuid = new HashMap<>();
    SwitchCompat enableCachingSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_cached_devices, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        enableCachingSwitch = view.findViewById(R.id.enableCaching);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before loadCachedDevices runs, since that method ends by
        // notifying it.
        cachedDevicesAdapter = new CachedDevicesAdapter(getContext(), cachedDevices);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(cachedDevicesAdapter);
        // Swipe gestures on rows are handed to SwipeToDeleteCallback together with this adapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(cachedDevicesAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        loadCachedDevices();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing key reads as true, so caching counts as enabled until the user turns it off.
        Boolean enableCaching = sharedPreferences.getBoolean("enableCaching", true);
        enableCachingSwitch.setChecked(enableCaching);
        // The listener is attached only after setChecked, so restoring the saved state does not
        // write it back to preferences.
        enableCachingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences sharedPreferences;
                SharedPreferences.Editor editor;
                if (isChecked) {
                    sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putBoolean("enableCaching", true);
                } else {
                    sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putBoolean("enableCaching", false);
                }
                // Both branches share this apply, which saves the flag asynchronously.
                editor.apply();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Retaining the instance keeps cachedDevices and the name map across configuration
        // changes; only the view is rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_cached_devices, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke re-filters the adapter's list. Returning false leaves the
                // SearchView's own handling in place.
                cachedDevicesAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
    }

    public void loadCachedDevices() {
        // Each call initialises Realm and opens an instance with the app's schema version and
        // migration; the instance is closed again at the end of this method.
        Realm.init(getActivity());
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DatabaseConfig.getVersion());
        builder.migration(new RealmMigration());
        RealmConfiguration config = builder.build();
        Realm realm = Realm.getInstance(config);
        cachedNetworks = realm.where(Network.class).findAll();
        RealmQuery<CachedDevices> deviceQuery = realm.where(CachedDevices.class);
        // Sorting by name makes the list appear alphabetically; the network-name lookup below does
        // not depend on this order.
        deviceQuery.sort("name");
        cachedDeviceResults = deviceQuery.findAll();
        for (Network network : cachedNetworks) {
            networkNamesByUuid.put(network.readNetworkID(), network.readNetworkName());
        }
        this.cachedDevices.clear();
        for (final CachedDevices device : cachedDeviceResults) {
            // A device whose network ID has no stored Network gets an empty network name. For
            // example, a device with ID "a" and a map holding only "b" yields "".
            CachedDevice cachedDevice = (networkNamesByUuid.get(device.getNetworkID()) != null) ?
                    new CachedDevice(device.getNetworkID(), networkNamesByUuid.get(device.getNetworkID()),
                            device.getName(), device.getIp(), device.getMac()) :
                    new CachedDevice(device.getNetworkID(), "", device.getName(), device.getIp(), device.getMac());
            this.cachedDevices.add(cachedDevice);
        }
        // Every value was copied into CachedDevice objects above, so nothing read from Realm is
        // used after the instance is closed.
        realm.close();
        cachedDevicesAdapter.notifyDataSetChanged();
    }
}
