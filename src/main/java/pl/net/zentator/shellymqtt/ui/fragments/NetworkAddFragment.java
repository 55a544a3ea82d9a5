/*
 * Shows a form for a network's MQTT server, credentials, description, and HTTP and cloud API
 * fields, and saves it to the local Realm database as a Network entry. When opened with a
 * "networkName" argument, onCreate keeps that name. onViewCreated then opens Realm, binds the
 * fields, fills the form from the stored entry and relabels the button. Saving looks up the typed
 * name: no match creates a new entry with a random ID in an asynchronous transaction, and a match
 * updates that entry in place. Either path returns to the previous screen once the write is done,
 * and the Realm instance lives from onViewCreated to onDestroyView.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;

import java.util.UUID;

import pl.net.zentator.shellymqtt.DatabaseConfig;
import pl.net.zentator.shellymqtt.RealmMigration;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.cache.Network;

public class NetworkAddFragment extends androidx.fragment.app.Fragment {
    Realm realm;
    /**
     * Set from the fragment arguments in onCreate and read in onViewCreated, which runs later,
     * once the views exist.
     */
    String pendingNetworkName = null;
    /**
     * ID of the entry loaded into the form; it stays null when the form was opened empty.
     */
    String uuid = null;
    TextView networkNameText, mqttServerText, mqttUsernameText, mqttPasswordText, descriptionText;
    Button addButton;
    CardView cloudApiCard;
    TextView httpApiLoginText, httpApiPasswordText, cloudApiKeyText, cloudApiServerText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.network_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The instance opened here is shared by showNetwork and saveNetwork and is closed in
        // onDestroyView.
        Realm.init(getActivity());
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DatabaseConfig.getVersion());
        builder.migration(new RealmMigration());
        RealmConfiguration config = builder.build();
        realm = Realm.getInstance(config);
        networkNameText = view.findViewById(R.id.network_name);
        mqttServerText = view.findViewById(R.id.mqtt_server);
        mqttUsernameText = view.findViewById(R.id.mqtt_username);
        mqttPasswordText = view.findViewById(R.id.mqtt_password);
        descriptionText = view.findViewById(R.id.description_server);
        addButton = view.findViewById(R.id.add);

        cloudApiCard = view.findViewById(R.id.cloud_api_card);
        // The cloud API card is not shown
        cloudApiCard.setVisibility(View.GONE);
        // The cloud and HTTP fields are still bound, filled by showNetwork and written by
        // saveNetwork even though their card is hidden.
        httpApiLoginText = view.findViewById(R.id.http_api_login);
        httpApiPasswordText = view.findViewById(R.id.http_api_password);
        cloudApiKeyText = view.findViewById(R.id.cloud_api_key);
        cloudApiServerText = view.findViewById(R.id.cloud_api_server);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNetwork();
            }
        });
        // Filling the form has to wait until the text views are bound above.
        if (pendingNetworkName != null) {
            showNetwork(pendingNetworkName);
        }
    }

    private void showNetwork(String networkName) {
        RealmQuery<Network> query = realm.where(Network.class);
        query.equalTo("networkName", networkName);
        // Only the first entry with this exact name is shown.
        Network network = query.findFirst();
        networkNameText.setText(network.readNetworkName());
        mqttServerText.setText(network.readMqttServer());
        mqttUsernameText.setText(network.readMqttUserName());
        mqttPasswordText.setText(network.readMqttPassword());
        descriptionText.setText(network.readDescriptionServer());
        httpApiLoginText.setText(network.readHttpUserName());
        httpApiPasswordText.setText(network.readHttpPassword());
        cloudApiKeyText.setText(network.readCloudTokenKey());
        cloudApiServerText.setText(network.readCloudServer());
        // Keeping the ID lets the update branch of saveNetwork write the entry's original ID back.
        uuid = network.readNetworkID();
        // The relabelled button shows that saving will update rather than add.
        addButton.setText(getString(R.string.update));
    }

    private void saveNetwork() {
        RealmQuery<Network> query = realm.where(Network.class);
        // Matching is by name alone. A typed name that no stored entry has takes the create
        // branch, and a name that matches updates that entry.
        query.equalTo("networkName", networkNameText.getText().toString());
        Network network = query.findFirst();
        if (network == null) {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The new object starts empty; every field, including a fresh random UUID as
                    // its ID, is set within the same transaction.
                    Network network = realm.createObject(Network.class);
                    network.setNetworkName(networkNameText.getText().toString());
                    network.setMqttServer(mqttServerText.getText().toString());
                    network.setMqttUserName(mqttUsernameText.getText().toString());
                    network.setMqttPassword(mqttPasswordText.getText().toString());
                    network.setDescriptionServer(descriptionText.getText().toString());
                    network.setHttpUserName(httpApiLoginText.getText().toString());
                    network.setHttpPassword(httpApiPasswordText.getText().toString());
                    network.setCloudTokenKey(cloudApiKeyText.getText().toString());
                    network.setCloudServer(cloudApiServerText.getText().toString());
                    network.setNetworkID(UUID.randomUUID().toString());
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // The screen closes only after the asynchronous write has committed.
                    getActivity().onBackPressed();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {

                }
            });
        } else {
            // The update runs synchronously on this thread, so it is already committed when the
            // screen is closed below.
            realm.beginTransaction();
            network.setNetworkName(networkNameText.getText().toString());
            network.setMqttServer(mqttServerText.getText().toString());
            network.setMqttUserName(mqttUsernameText.getText().toString());
            network.setMqttPassword(mqttPasswordText.getText().toString());
            network.setDescriptionServer(descriptionText.getText().toString());
            network.setHttpUserName(httpApiLoginText.getText().toString());
            network.setHttpPassword(httpApiPasswordText.getText().toString());
            network.setCloudTokenKey(cloudApiKeyText.getText().toString());
            network.setCloudServer(cloudApiServerText.getText().toString());
            // When the form was opened empty and the typed name matched a stored entry, uuid is
            // null. In that case the matched entry keeps its own ID.
            network.setNetworkID(uuid == null ? network.readNetworkID() : uuid);
            realm.commitTransaction();
            getActivity().onBackPressed();
        }
    }

    /**
     * The Realm instance opened with the view is closed with it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The key "networkName" matches the one NetworksFragment puts in the bundle on a long
            // press.
            pendingNetworkName = getArguments().getString("networkName");
        }
    }
}
