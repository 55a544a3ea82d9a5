/*
 * Settings screen that lists stored networks by name and keeps one of them selected, with a second
 * list of fixed menu entries below. Every onResume reloads the networks from Realm and reapplies
 * the saved choice, so entries added or edited in NetworkAddFragment appear on return. Tapping a
 * network selects it and stores its name under "networkName" in the "settings" preferences. A long
 * press opens NetworkAddFragment for that name, and the floating button opens it empty. onCreate
 * builds the menu entries and onItemClick dispatches them by position; the first entry toggles
 * automatic network switching and may ask for location permission.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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
import pl.net.zentator.shellymqtt.RealmMigration;
import pl.net.zentator.shellymqtt.NetworkNameAdapter;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.SettingsAdapter;
import pl.net.zentator.shellymqtt.SettingsEntry;
import pl.net.zentator.shellymqtt.SwipeToDeleteCallback;
import pl.net.zentator.shellymqtt.cache.Network;

public class NetworksFragment extends androidx.fragment.app.Fragment implements SettingsAdapter.OnItemClickListener{

    private RecyclerView networksRecycler, menuRecycler;
    private RecyclerView.LayoutManager networksLayoutManager,menuLayoutManager;
    private LinearLayoutManager menuLinearLayoutManager;

    NetworkNameAdapter networksAdapter;
    SettingsAdapter menuAdapter;
    FloatingActionButton addNetworkButton;

    /**
     * Network names sorted in ascending order. Positions reported by the click listener and stored
     * by saveSelectedNetwork index into this list.
     */
    ArrayList<String> networkNames = new ArrayList<>();

    /**
     * Mirrors the "autoSwitchNetworks" preference; onCreate loads it and the first menu entry
     * flips it.
     */
    Boolean autoSwitchNetworks = false;

    /**
     * onItemClick dispatches on positions 0 to 3, so entries must stay in the order onCreate adds them.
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
        networksRecycler = view.findViewById(R.id.recyclerView);
        addNetworkButton = view.findViewById(R.id.fab);
        networksRecycler.setHasFixedSize(true);
        networksLayoutManager = new LinearLayoutManager(getActivity());
        networksRecycler.setLayoutManager(networksLayoutManager);
        // The adapter starts with the names list, which stays empty until onResume calls
        // loadNetworks.
        networksAdapter = new NetworkNameAdapter(getActivity(), networkNames);
        networksLayoutManager = new LinearLayoutManager(getActivity());
        networksRecycler.setLayoutManager(networksLayoutManager);
        networksRecycler.setAdapter(networksAdapter);
        // A second NetworkNameAdapter instance serves here only as the touch listener that reports
        // taps and long presses by position.
        networksRecycler.addOnItemTouchListener(new NetworkNameAdapter(getActivity(), networksRecycler, new NetworkNameAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // The highlight moves and the choice is saved at once, so selectSavedNetwork finds
                // it on the next resume.
                networksAdapter.setSelectedPosition(pos);
                saveSelectedNetwork(pos);

            }

            @Override
            public void onItemLongClick(View view, int pos) {
                Fragment networkAddFragment = new NetworkAddFragment();
                Bundle networkNameBundle = new Bundle();
                // The name is passed rather than the position, because NetworkAddFragment looks
                // the entry up by name.
                String pendingNetworkName = networkNames.get(pos);
                networkNameBundle.putString("networkName", pendingNetworkName);
                networkAddFragment.setArguments(networkNameBundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, networkAddFragment);
                // Adding to the back stack lets the edit screen return here, where onResume
                // reloads the list.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }));
        DividerItemDecoration divider = new DividerItemDecoration(networksRecycler.getContext(), DividerItemDecoration.VERTICAL);
        networksRecycler.addItemDecoration(divider);
        // Swiping a network row is handed to SwipeToDeleteCallback together with the networks
        // adapter.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(networksAdapter));
        itemTouchHelper.attachToRecyclerView(networksRecycler);

        // The menu
        menuRecycler = view.findViewById(R.id.recyclerView_menu);
        menuRecycler.setHasFixedSize(true);
        menuLayoutManager = new LinearLayoutManager(getActivity());
        menuRecycler.setLayoutManager(menuLayoutManager);
        menuAdapter = new SettingsAdapter(getActivity(), menuItems);
        menuLinearLayoutManager = new LinearLayoutManager(getActivity());
        menuRecycler.setLayoutManager(menuLinearLayoutManager);
        menuRecycler.setAdapter(menuAdapter);
        DividerItemDecoration menuDivider = new DividerItemDecoration(menuRecycler.getContext(), menuLinearLayoutManager.getOrientation());
        menuRecycler.addItemDecoration(menuDivider);
        // Taps on menu rows reach this fragment's onItemClick with their position.
        menuAdapter.setOnItemClickListener(this);
        menuAdapter.notifyDataSetChanged();


        addNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // No arguments are set, so NetworkAddFragment opens with an empty form, and its
                // save creates an entry or matches one by the typed name.
                transaction.replace(R.id.container, new NetworkAddFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one used in showLocationPermissionDialog. A granted result for it
        // gets no further handling here, and any other result goes to the superclass.
        if (requestCode != 1 || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void saveSelectedNetwork(int selectedNetwork) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The name is stored instead of the index, so the choice survives reordering when networks
        // are added. commit writes it synchronously.
        editor.putString("networkName", networkNames.get(selectedNetwork));
        editor.commit();
    }

    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.localisation));
        builder.setMessage(getString(R.string.localisationDesc));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request goes through the fragment, so the result arrives at this fragment's
                // onRequestPermissionsResult with code 1.
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        });
        builder.show();
    }

    private void requestLocationPermission() {
        // The explanation dialog appears only while fine location is not yet granted; once it is
        // granted, turning the switch on asks nothing.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_FINE_LOCATION");
            showLocationPermissionDialog();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        FragmentTransaction transaction;
        switch (position) {
            // This is enable autoswitching networks
            case 0:
                // The flag flips, then row 0 is replaced so its displayed state matches before
                // notifyItemChanged redraws it.
                autoSwitchNetworks = !autoSwitchNetworks;
                menuItems.set(0, new SettingsEntry(3, getActivity().getString(R.string.switchWifiNetworks), autoSwitchNetworks));
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("autoSwitchNetworks", autoSwitchNetworks);
                editor.apply();
                // Permission is asked for only when switching on; turning the option off just
                // saves the flag.
                if (autoSwitchNetworks) {
                    requestLocationPermission();
                }
                menuAdapter.notifyItemChanged(0);
                break;
            // Positions 1 to 3 each replace the container with another screen and add it to the
            // back stack, so Back returns here.
            case 1:
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new CachedDevicesFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 2:
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new HelpFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case 3:
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new RemoveAdsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading must come before selection, since selectSavedNetwork searches the freshly loaded
        // names.
        loadNetworks();
        selectSavedNetwork();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Clearing first keeps the four entries from being appended again if onCreate runs once
        // more on this object.
        if(menuItems.size() > 0) {
            menuItems.clear();
        }
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults to off when the key has never been written.
        autoSwitchNetworks = sharedPreferences.getBoolean("autoSwitchNetworks", false);
        menuItems.add(new SettingsEntry(3, getActivity().getString(R.string.switchWifiNetworks), autoSwitchNetworks));
        menuItems.add(new SettingsEntry(1, getActivity().getString(R.string.cached_devices), ""));
        menuItems.add(new SettingsEntry(1, getActivity().getString(R.string.help), ""));
        menuItems.add(new SettingsEntry(1, getActivity().getString(R.string.remove_ads), ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override public void onPrepareOptionsMenu(@NonNull Menu menu)
    {

        // Clearing here removes every item, so no menu actions show while this screen is
        // displayed.
        menu.clear();
    }

    private void loadNetworks() {
        // Realm is opened with the app's schema version and migration for this one read and closed
        // again before returning.
        Realm.init(getActivity());
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DatabaseConfig.getVersion());
        builder.migration(new RealmMigration());
        RealmConfiguration config = builder.build();
        Realm realm = Realm.getInstance(config);
        RealmQuery<Network> networks = realm.where(Network.class);
        networks.sort("networkName", Sort.ASCENDING);
        RealmResults<Network> results = networks.findAll();
        // The list is cleared before refilling, since it lives as long as the fragment and
        // onResume runs repeatedly.
        networkNames.clear();
        for(Network network : results) {
            networkNames.add(network.readNetworkName());
            networksAdapter.setNames(networkNames);
        }
        realm.close();
    }

    private void selectSavedNetwork() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The value is null when nothing has been saved. equals(null) is false, so that case falls
        // through to the default below.
        String savedNetworkName = sharedPreferences.getString("networkName", null);

        Boolean selectedNetworkFound = false;
        // The loop does not stop at a match, so if names repeat, the last one is selected.
        for(int i=0; i < networkNames.size(); i++) {
            if (networkNames.get(i).equals(savedNetworkName)) {
                networksAdapter.setSelectedPosition(i);
                selectedNetworkFound = true;
            }
        }
        // When the saved name is absent, the first network is selected and saved. For example,
        // with names ["Home", "Office"] and saved "Cabin", position 0, "Home", is stored. An empty
        // list selects nothing.
        if (networkNames.size() >= 1 && !selectedNetworkFound) {
            networksAdapter.setSelectedPosition(0);
            saveSelectedNetwork(0);
        }
    }
}
