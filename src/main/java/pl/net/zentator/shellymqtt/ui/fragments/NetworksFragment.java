package pl.net.zentator.shellymqtt.ui.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import pl.net.zentator.shellymqtt.DatabaseConfig;
import pl.net.zentator.shellymqtt.DatabaseMigration;
import pl.net.zentator.shellymqtt.NetworkNameAdapter;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.SettingsAdapter;
import pl.net.zentator.shellymqtt.SettingsEntry;
import pl.net.zentator.shellymqtt.SwipeToDeleteCallback;
import pl.net.zentator.shellymqtt.cache.Network;

/**
 * Settings screen. A tap on a network selects it, a long press opens it in the edit form, and a
 * swipe removes it. A fixed menu sits below the list.
 */
public class NetworksFragment extends androidx.fragment.app.Fragment implements SettingsAdapter.OnItemClickListener{

    private RecyclerView networksRecycler, menuRecycler;
    private RecyclerView.LayoutManager networksLayoutManager,menuLayoutManager;
    private LinearLayoutManager menuLinearLayoutManager;

    NetworkNameAdapter networksAdapter;
    SettingsAdapter menuAdapter;
    FloatingActionButton addNetworkButton;

    /**
     * Kept sorted by name. List positions index into this list, so the selection, the saved
     * preference and the edit form all depend on this order.
     */
    ArrayList<String> networkNames = new ArrayList<>();

    /**
     * Mirrors the "autoSwitchNetworks" preference and defaults to off.
     */
    Boolean autoSwitchNetworks = false;

    /**
     * onItemClick dispatches on positions 0 to 3, so entries must stay in the order f0 adds them.
     */
    ArrayList<SettingsEntry> menuItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        networksRecycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        addNetworkButton = view.findViewById(R.id.fab);
        networksRecycler.setHasFixedSize(true);
        networksLayoutManager = new LinearLayoutManager(k());
        networksRecycler.setLayoutManager(networksLayoutManager);
        networksAdapter = new NetworkNameAdapter(k(), networkNames);
        networksLayoutManager = new LinearLayoutManager(k());
        networksRecycler.setLayoutManager(networksLayoutManager);
        networksRecycler.setAdapter(networksAdapter);
        // A tap saves the selection at once, so it is kept after a restart. A long press hands the
        // name, not the position, to the edit form.
        networksRecycler.k(new NetworkNameAdapter(k(), networksRecycler, new NetworkNameAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                networksAdapter.setSelectedPosition(pos);
                saveSelectedNetwork(pos);

            }

            @Override
            public void onItemLongClick(View view, int pos) {
                Fragment networkAddFragment = new NetworkAddFragment();
                Bundle networkNameBundle = new Bundle();
                String pendingNetworkName = networkNames.get(pos);
                networkNameBundle.putString("networkName", pendingNetworkName);
                networkAddFragment.l1(networkNameBundle);
                FragmentTransaction transaction = k().w().i();
                transaction.n(R.id.container, networkAddFragment);
                // Added to the back stack so that going back returns here. The edit form goes back
                // when it finishes saving.
                transaction.f(null);
                transaction.g();
            }
        }));
        DividerItemDecoration divider = new DividerItemDecoration(networksRecycler.getContext(), DividerItemDecoration.VERTICAL);
        networksRecycler.h(divider);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(networksAdapter));
        itemTouchHelper.attachToRecyclerView(networksRecycler);

        // The menu
        menuRecycler = (RecyclerView) view.findViewById(R.id.recyclerView_menu);
        menuRecycler.setHasFixedSize(true);
        menuLayoutManager = new LinearLayoutManager(k());
        menuRecycler.setLayoutManager(menuLayoutManager);
        menuAdapter = new SettingsAdapter(k(), menuItems);
        menuLinearLayoutManager = new LinearLayoutManager(k());
        menuRecycler.setLayoutManager(menuLinearLayoutManager);
        menuRecycler.setAdapter(menuAdapter);
        DividerItemDecoration menuDivider = new DividerItemDecoration(menuRecycler.getContext(), menuLinearLayoutManager.q2());
        menuRecycler.h(menuDivider);
        menuAdapter.setOnItemClickListener(this);
        menuAdapter.k();


        addNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = k().w().i();
                transaction.n(R.id.container, new NetworkAddFragment());
                transaction.f(null);
                transaction.g();
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result for request code 1 ends here with nothing further done. Every other
        // result goes to the default handling.
        if (requestCode != 1 || grantResults.length == 0 || grantResults[0] != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Stores the name rather than the position, so the choice still holds when the sorted list
     * shifts. commit writes synchronously.
     */
    void saveSelectedNetwork(int selectedNetwork) {
        SharedPreferences sharedPreferences = k().getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("networkName", networkNames.get(selectedNetwork));
        editor.commit();
    }

    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        builder.l(K(R.string.localisation));
        builder.f(K(R.string.localisationDesc));
        builder.i(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Request code 1 must match the check in onRequestPermissionsResult.
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        });
        builder.m();
    }

    /**
     * Does nothing once fine location has been granted. Otherwise the explanation dialog is shown.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(k(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(k(), "android.permission.ACCESS_FINE_LOCATION");
            showLocationPermissionDialog();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        FragmentTransaction transaction;
        switch (position) {
            // This is enable autoswitching networks
            case 0:
                // Entry 0 is replaced with a new SettingsEntry that carries the new state, so the
                // switch shows the toggled value.
                autoSwitchNetworks = !autoSwitchNetworks;
                menuItems.set(0, new SettingsEntry(3, k().getString(R.string.switchWifiNetworks), autoSwitchNetworks));
                SharedPreferences sharedPreferences = k().getSharedPreferences("settings", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("autoSwitchNetworks", autoSwitchNetworks);
                editor.apply();
                // Location is requested only when switching turns on, never when it turns off.
                if (autoSwitchNetworks) {
                    requestLocationPermission();
                }
                networksAdapter.l(0);
                break;
            case 1:
                transaction = k().w().i();
                transaction.n(R.id.container, new CachedDevicesFragment());
                transaction.f(null);
                transaction.g();
                break;
            case 2:
                transaction = k().w().i();
                transaction.n(R.id.container, new HelpFragment());
                transaction.f(null);
                transaction.g();
                break;
            case 3:
                transaction = k().w().i();
                transaction.n(R.id.container, new RemoveAdsFragment());
                transaction.f(null);
                transaction.g();
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the names before restoring the selection, because the saved name is looked up in the
     * freshly loaded list. This picks up entries added or edited in the form.
     */
    @Override
    public void A0() {
        super.A0();
        loadNetworks();
        selectSavedNetwork();
    }

    /**
     * The menu is rebuilt from scratch each time so that a repeat call does not duplicate entries.
     */
    @Override
    public void f0(@Nullable Bundle savedInstanceState) {
        super.f0(savedInstanceState);
        this.m1(true);
        if(menuItems.size() > 0) {
            menuItems.clear();
        }
        SharedPreferences sharedPreferences = k().getSharedPreferences("settings", 0);
        autoSwitchNetworks = sharedPreferences.getBoolean("autoSwitchNetworks", false);
        menuItems.add(new SettingsEntry(3, k().getString(R.string.switchWifiNetworks), autoSwitchNetworks));
        menuItems.add(new SettingsEntry(1, k().getString(R.string.cached_devices), ""));
        menuItems.add(new SettingsEntry(1, k().getString(R.string.help), ""));
        menuItems.add(new SettingsEntry(1, k().getString(R.string.remove_ads), ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override public void x0(@NonNull Menu menu)
    {

        menu.clear();
    }

    /**
     * Cleared before refilling so that a repeat load does not append duplicates.
     */
    private void loadNetworks() {
        Realm.init(k());
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.d(DatabaseConfig.getVersion());
        builder.migration(new DatabaseMigration());
        RealmConfiguration config = builder.a();
        Realm realm = Realm.Q(config);
        RealmQuery<Network> networks = realm.U(Network.class);
        networks.sort("networkName", Sort.ASCENDING);
        RealmResults<Network> results = networks.g();
        networkNames.clear();
        for(Network network : results) {
            networkNames.add(network.readNetworkName());
            networksAdapter.setNames(networkNames);
        }
    }

    /**
     * If the saved name is missing or no longer stored, the first network is selected and saved
     * instead. An empty list selects and saves nothing. If names repeat, the last match wins.
     */
    private void selectSavedNetwork() {
        SharedPreferences sharedPreferences = k().getSharedPreferences("settings", 0);
        String pendingNetworkName = sharedPreferences.getString("networkName", null);

        Boolean selectedNetworkFound = false;
        for(int i=0; i < networkNames.size(); i++) {
            if (networkNames.get(i).equals(pendingNetworkName)) {
                networksAdapter.setSelectedPosition(i);
                selectedNetworkFound = true;
            }
        }
        if (networkNames.size() >= 1 && !selectedNetworkFound) {
            networksAdapter.setSelectedPosition(0);
            saveSelectedNetwork(0);
        }
    }
}
