/*
 * Keeps a live, searchable list of Shelly devices on the current network. Devices are gathered
 * from MQTT announces, mDNS "_http._tcp" discovery, a description server's IP list and a
 * per-network Realm cache. Two paths feed topic/value pairs into the synchronized pendingMessages
 * queue: MQTT messages on shellies/#, and HTTP /status polls of devices not reached over MQTT,
 * which are rewritten into the same topic shapes. A 200 ms handler loop drains the queue onto the
 * shared static devices list, sorts it by IP and copies it into deviceList for the adapter.
 * onResume must load the network settings before connecting, polling or discovering, and onPause
 * undoes all of it.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.DatabaseConfig;
import pl.net.zentator.shellymqtt.Device;
import pl.net.zentator.shellymqtt.DeviceAdapter;
import pl.net.zentator.shellymqtt.Mdns;
import pl.net.zentator.shellymqtt.R;
import pl.net.zentator.shellymqtt.RealmMigration;
import pl.net.zentator.shellymqtt.StringPair;
import pl.net.zentator.shellymqtt.cache.CachedDevices;
import pl.net.zentator.shellymqtt.cache.Network;

public class DeviceListFragment extends Fragment implements
      SwipeRefreshLayout.OnRefreshListener
{
   private RecyclerView recyclerView;
   private DeviceAdapter adapter;
   private RecyclerView.LayoutManager layoutManager;
   /**
    * Both runnables are rebuilt on every onResume; onPause removes them by these references, so
    * they must not be reassigned elsewhere while scheduled.
    */
   private Runnable processQueueRunnable;
   private Runnable statusPollRunnable;
   private TextView statusText;
   private TextView receivedDataText;
   private NsdManager nsdManager;
   /**
    * Recreated on each onResume, because onPause unregisters the previous listener from
    * nsdManager.
    */
   NsdManager.DiscoveryListener discoveryListener;
   /**
    * Static and replaced by every connectMqtt call, so onPause and the publish helpers always act
    * on the most recently created client.
    */
   public static MqttAsyncClient mqttClient;
   /**
    * The master device list. It is static, so it outlives fragment instances and is reachable from
    * updateFirmwareVersion. MQTT, HTTP and mDNS callbacks all add to it or change it.
    */
   static ArrayList<Device> devices = new ArrayList<>();
   /**
    * The same list object handed to the adapter in onViewCreated. processMessageQueue refills it
    * from devices instead of reassigning it, so the adapter keeps seeing the current contents.
    */
   List<Device> deviceList = new ArrayList<>();
   SwipeRefreshLayout swipeRefresh;


   // An API call queue for Shelly local device data:
   private RequestQueue requestQueue;

   // A second request queue, created alongside the main one and cleared on pause
   private RequestQueue backupRequestQueue;

   // A timer to process all pending messages
   private final Handler queueHandler = new Handler();

   // A timer to poll the status URL for devices
   private final Handler pollHandler = new Handler();

   // Used to indicate if a queue-processing thread is running.
   boolean processing = false;

   // A list to be populated and handled sequentially by the queue processor.
   List<StringPair> pendingMessages = Collections.synchronizedList(new ArrayList<StringPair>());

   // The description server endpoint
   private String serverUrl = "";

   // A list of resolved mDNS services.
   List<Mdns> discoveredServices = new ArrayList<Mdns>();

   // Authentication details sent to the devices as HTTP Basic auth.
   String username = "";
   String password = "";

   /**
    * Stays null until loadNetworkSettings finds a Network row. While it is null, the Realm cache
    * is neither read by loadStoredDevices nor written by the mDNS resolver.
    */
   String networkId = null; // This is used for the network cache.

   // The MQTT broker URL.
   String brokerAddress = "";

   // MQTT broker username.
   String brokerUser = "";

   // MQTT broker password.
   String brokerPassword = "";

   /**
    * Time in milliseconds of the last announce attempt. Starting at 0 lets the first
    * sendAnnounceCommand call pass the 2-second throttle.
    */
   long lastAnnounceTime = 0;

   /**
    * Set from the "enableCaching" preference, which defaults to true, and read by onResume and the
    * mDNS resolver.
    */
   Boolean cachingEnabled = false;

   @Override
   public void onResume()
   {
      super.onResume();
      loadNetworkSettings();

      connectMqtt(brokerAddress, brokerUser, brokerPassword);

      // Self-rescheduling drain loop. It runs on the looper of the thread that built queueHandler,
      // and the processing flag keeps a new drain from starting while one is still running.
      processQueueRunnable = new Runnable()
      {
         @Override
         public void run()
         {

            // Checking size first means an empty queue costs nothing. The pollDeviceStatus
            // placeholder makes sure this fires at least every 2 seconds.
            if (!processing && pendingMessages.size() > 0)
            {
               // Looks like there's data to work with - let's process it!
               processMessageQueue();
            }
            // Re-posts itself on every tick, whether or not it drained anything, until onPause
            // removes it.
            queueHandler.postDelayed(this, 200);
         }
      };

      // Called directly once so the first check happens immediately; after that it keeps itself
      // scheduled every 200 ms.
      processQueueRunnable.run();

      //  This is the timed method to poll devices via the status URL
      //  every two seconds looking for status updates.
      statusPollRunnable = new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               // Iterating devices can collide with MQTT, Volley or Timer callbacks changing it;
               // such a clash only skips this round.
               pollDeviceStatus();

            }
            catch (ConcurrentModificationException e)
            {
               // This can happen if some other thread updates the list while it is being iterated.
            }
            // Rescheduled after the try, so a poll interrupted by a concurrent change is still
            // retried 2 seconds later.
            pollHandler.postDelayed(this, 2000);
         }

      };

      statusPollRunnable.run();

      // The listener has to exist before discoverServices is called, because the same instance is
      // later passed to stopServiceDiscovery.
      createDiscoveryListener();
      if (nsdManager != null) nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);


      // Start the timer to populate the list from the database 2 seconds after opening the fragment..
      if(cachingEnabled)
      {
         // A one-shot java.util.Timer runs loadStoredDevices on its own background thread 2
         // seconds later. By then loadNetworkSettings has set networkId, and the live sources have
         // had time to add devices, so the cache mostly fills gaps.
         final Timer t = new Timer();
         t.schedule(new TimerTask()
         {
            @Override
            public void run()
            {
               try
               {
                  loadStoredDevices();
               }
               catch (ConcurrentModificationException e)
               {
                  // This can happen if some other thread updates the list while it is being iterated.
               }
               ;
            }
         },2000);
      }

      // Returns at once when serverUrl is empty, for example when no Network row was found.
      discoverDevicesFromServer();

   }

   @Override
   public void onViewCreated(View root, Bundle savedInstanceState) {
      super.onViewCreated(root, savedInstanceState);
      recyclerView = root.findViewById(R.id.my_recycler_view);
      // Item sizes may vary, so RecyclerView has to re-measure as entries change.
      recyclerView.setHasFixedSize(false);
      layoutManager = new LinearLayoutManager(getActivity());
      recyclerView.setLayoutManager(layoutManager);
      // The adapter keeps the deviceList reference; only processMessageQueue changes that list's
      // contents.
      adapter = new DeviceAdapter(getActivity(), deviceList);
      recyclerView.setAdapter(adapter);
      statusText = root.findViewById(R.id.status);
      receivedDataText = root.findViewById(R.id.received_data);
      swipeRefresh = root.findViewById(R.id.swiperefresh);
      swipeRefresh.setOnRefreshListener(this);
      // Runs on every view creation, but the dialog appears only while the "introPopup" preference
      // is still true.
      showIntroDialog();
   }

   void discoverDevicesFromServer()
   {
      if(!serverUrl.equals(""))
      {
         // The queue is created lazily and shared by all request helpers, so whichever method runs
         // first creates it.
         if(requestQueue==null)
         {
            requestQueue = Volley.newRequestQueue(getActivity());
         }
         // The response is read as a JSON array whose elements are IP strings, compared by their
         // toString form.
         String url = serverUrl + "?getAllIP=true";
         JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
         {
            @Override
            public void onResponse(JSONArray response)
            {
               try
               {
                  if(response.length()> 0)
                  {
                     for (int i=0; i< response.length(); i++)
                     {
                        Boolean found = false;
                        // Compares against devices, not deviceList, so devices that were added but
                        // not yet shown still count as known.
                        for (Device d : devices)
                        {
                           if(d.getIp().equals(response.get(i).toString()))
                              found=true;
                        }
                        // fetchDeviceSettings adds the device only after a successful /settings
                        // reply, so an IP that fails now is tried again on the next call.
                        if(!found)
                          fetchDeviceSettings(response.get(i).toString());
                     }

                  }
               }
               catch (JSONException e)
               {
                  e.printStackTrace();
               }
            }
         }, new Response.ErrorListener()
         {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
         });
         requestQueue.add(jsonArrayRequest);
      }
   }


   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
   }

   /**
    * Pull-to-refresh wipes the device list and mDNS memory, restarts discovery and asks MQTT
    * devices to announce again, so the list is rebuilt from live answers only.
    */
   @Override
   public void onRefresh()
   {
      // Clearing discoveredServices lets onServiceFound resolve every Shelly service again instead
      // of treating it as already seen.
      if (discoveredServices.size() > 0)
      {
         discoveredServices.clear();
      }
      // Clearing the static list drops all devices, including cached ones. They return only
      // through announces, mDNS, polling or a later cache load.
      if (devices.size() > 0)
      {
         devices.clear();
      }

      if (discoveredServices.size() > 0)
      {
         discoveredServices.clear();
      }


      if (nsdManager != null)
      {
         try
         {
            // NsdManager throws IllegalArgumentException when this listener is not registered, for
            // example after a failed start; the catch below treats that as "not running".
            nsdManager.stopServiceDiscovery(discoveryListener);
            // Restarts discovery one second later with the same listener instance, after the stop
            // above has been requested.
            new Handler().postDelayed(new Runnable()
            {
               public void run()
               {
                  if (nsdManager != null)
                  {
                     nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                  }
               }
            }, 1000);

         }
         catch (IllegalArgumentException e)
         {
            // Discovery was not running.
         }
      }


      if (mqttClient != null)
      {

         // When connected, resubscribing and announcing repopulates devices. sendAnnounceCommand
         // may skip the publish if an announce went out less than 2 seconds ago.
         if (mqttClient.isConnected())
         {
            subscribeToTopics();
            sendAnnounceCommand();
            sendUpdateCommand();
         }
         else
         {
            // A disconnected client is replaced by a new connection. Its onSuccess will announce,
            // so the spinner is stopped here instead of waiting for replies.
            connectMqtt(brokerAddress, brokerUser, brokerPassword);
            stopRefreshIndicator();
         }
      }
      else
      {
         stopRefreshIndicator();
      }
      try
      {
         // Fallback: whatever happened above, the spinner is cleared after 2 seconds if it is
         // still showing. Normally processMessageQueue clears it sooner.
         new Handler().postDelayed(new Runnable()
         {
            public void run()
            {
               if (swipeRefresh.isRefreshing())
                  stopRefreshIndicator();
            }
         }, 2000);
      }
      catch (IllegalArgumentException e)
      {
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setHasOptionsMenu(true);
      // Keeps this instance, with its request queues and listeners, across configuration changes;
      // only the views are recreated through onCreateView and onViewCreated.
      this.setRetainInstance(true);
      // Obtained once per instance; every discovery and resolve call checks or uses this field.
      nsdManager = (NsdManager) getActivity().getSystemService(Context.NSD_SERVICE);

   }

   /**
    * Looks up a device's description and input labels on the description server by MAC, then
    * copies them onto the device in devices whose MAC matches the MAC the server returns. Does
    * nothing when serverUrl is empty. Failed requests are ignored; the 2-second status poll calls
    * this again for HTTP devices.
    */
   void fetchDeviceInfoByMac(final String mac)
   {
      if(!serverUrl.equals(""))
      {
         if(requestQueue==null)
         {
            requestQueue = Volley.newRequestQueue(getActivity());
         }
         // The regex adds a colon after each pair of characters except the final pair, because
         // (?!$) rejects a pair at the end. For example "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF"
         // in the query string.
         String url = serverUrl + "?mac=" + mac.replaceAll("(..)(?!$)", "$1:");
         JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
         {
            @Override
            public void onResponse(JSONObject response)
            {
               // Defaults are applied for missing keys: empty texts and enabled inputs.
               String description = "";
               String input1 = "";
               String input2 = "";
               String input3 = "";
               String input4 = "";
               Boolean input1Enabled = true;
               Boolean input2Enabled = true;
               Boolean input3Enabled = true;
               Boolean input4Enabled = true;
               // If the response has no "mac", this placeholder stays and normally matches no
               // device, so nothing is updated.
               String macAddress = "---";

               // Parse response to see if this is an existing device that has been described.
               try
               {
                  // Matching uses the MAC string from the response, so it must use the same format
                  // as the one stored on the Device, for example by handleAnnounce.
                  if (response.has("mac")) macAddress = response.getString("mac");
                  if (response.has("description")) description = response.getString("description");
                  if (response.has("input_1")) input1 = response.getString("input_1");
                  if (response.has("input_2")) input2 = response.getString("input_2");
                  if (response.has("input_3")) input3 = response.getString("input_3");
                  if (response.has("input_4")) input4 = response.getString("input_4");
                  // Inputs are enabled unless the server says otherwise.
                  if (response.has("input_1_en")) if (response.getInt("input_1_en") != 1)
                        input1Enabled = false;
                  // An input counts as disabled only when its "_en" key exists and is not 1; for
                  // example "input_2_en": 0 disables input 2. A non-numeric value throws
                  // JSONException, and the return below then skips all device updates.
                  if (response.has("input_2_en")) if (response.getInt("input_2_en") != 1)
                        input2Enabled = false;
                  if (response.has("input_3_en")) if (response.getInt("input_3_en") != 1)
                        input3Enabled = false;
                  if (response.has("input_4_en")) if (response.getInt("input_4_en") != 1)
                        input4Enabled = false;
               }
               catch (JSONException e)
               {
                  e.printStackTrace();
                  return;
               }
               // Iterate through the known devices and find the one with a matching MAC address, and add the description
               // to its properties.
               try
               {

                  // devices can be changed from other threads during this loop; the catch below
                  // gives up on this reply without retrying here.
                  for (Device d : devices)
                  {
                     if ((d.getMac() != null) && (d.getMac().equals(macAddress)))
                     {
                        d.setDescription(description);
                        d.setInput1(input1);
                        d.setInput1Enabled(input1Enabled);
                        d.setInput2(input2);
                        d.setInput2Enabled(input2Enabled);
                        d.setInput3(input3);
                        d.setInput3Enabled(input3Enabled);
                        d.setInput4(input4);
                        d.setInput4Enabled(input4Enabled);
                        // Only the first device with this MAC is updated.
                        return;
                     }
                  }
               }
               catch (Exception e)
               {
                  // This can happen when we're interacting with the adapter
                  // whle it is beign updated.
                  // No need for action here since we'll try again in two seconds automatically.
               }

            }
         }, new Response.ErrorListener()
         {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
         });
         requestQueue.add(jsonObjectRequest);
      }
   }

   @Override
   public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
   {
      inflater.inflate(R.menu.menu_main, menu);
      super.onCreateOptionsMenu(menu, inflater);
      final MenuItem menuItem = menu.findItem(R.id.action_search);
      final SearchView searchView = (SearchView) menuItem.getActionView();
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
      {
         @Override
         public boolean onQueryTextChange(String s)
         {
            // Filters the adapter on every keystroke. Returning false leaves the SearchView's
            // default handling in place.
            adapter.getFilter().filter(s);
            return false;
         }

         @Override
         public boolean onQueryTextSubmit(String s)
         {
            return false;
         }
      });
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.main_fragment, container, false);
      return root;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.settings:
            final FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Replaces this fragment inside R.id.container. onPause runs now, and onResume runs
            // again on return, which reloads whatever network settings were changed.
            fragmentTransaction.replace(R.id.container, new NetworksFragment());
            // Placing the transaction on the back stack lets the back button bring the device list
            // back.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            break;
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }


   /**
    * Undoes everything onResume started: the MQTT connection, mDNS discovery, both timed runnables
    * and all pending HTTP requests. No callbacks from this screen then keep running against a
    * hidden UI.
    */
   @Override
   public void onPause()
   {

      super.onPause();
      if (mqttClient != null)
      {
         try
         {
            // Disconnects the most recently created static client; a failure is only logged.
            mqttClient.disconnect();
         }
         catch (MqttException e)
         {
            e.printStackTrace();
         }
      }
      if (nsdManager != null)
      {
         try
         {
            // Stopping a listener that never started or was already stopped throws, and that
            // exception is swallowed here on purpose.
            nsdManager.stopServiceDiscovery(discoveryListener);
         }
         catch (Exception e)
         {
            ;
         }
      }

      // Stop the message processing timer when the app is no longer visible
      queueHandler.removeCallbacks(processQueueRunnable);

      // Stop the timed status poll runnable when the app is no longer visible
      pollHandler.removeCallbacks(statusPollRunnable);

      // Cancel all pending requests
      if (requestQueue != null)
         requestQueue.cancelAll(new RequestQueue.RequestFilter()
         {
            @Override
            public boolean apply(Request<?> request)
            {
               // A filter that accepts every request cancels the whole queue, including status
               // polls still in flight.
               return true;
            }
         });

      // Cancel all pending backup requests
      if (backupRequestQueue != null)
         backupRequestQueue.cancelAll(new RequestQueue.RequestFilter()
         {
            @Override
            public boolean apply(Request<?> request)
            {
               return true;
            }
         });
   }

   private void connectMqtt(String server, final String mqttUsername, final String mqttPassword)
   {

      if (!server.contains(":"))
         server = server + ":1883";
      String broker = "tcp://" + server;

      // A new random client ID on every connect means two connections never share an ID with the
      // broker.
      String clientId = MqttAsyncClient.generateClientId();
      try
      {
         MqttConnectOptions conOpt = new MqttConnectOptions();
         // Paho reconnects by itself after connectionLost. With a clean session, subscriptions are
         // not kept on the broker between sessions.
         conOpt.setAutomaticReconnect(true);
         conOpt.setCleanSession(true);
         // Credentials are sent only when a username is set; the password may be empty then.
         if (!mqttUsername.isEmpty())
         {
            conOpt.setUserName(mqttUsername);
            conOpt.setPassword(mqttPassword.toCharArray());
         }


         // Passing null persistence keeps in-flight message state in memory only. The new client
         // replaces the static field before its callbacks are set.
         mqttClient = new MqttAsyncClient(broker, clientId, null);

         // The callbacks run on Paho's own thread, so UI changes are posted with runOnUiThread,
         // and incoming data only goes into the synchronized queue.
         DeviceListFragment.mqttClient.setCallback(new MqttCallbackExtended()
         {
            @Override
            public void messageArrived(String topic, MqttMessage msg) throws Exception
            {

               // Messages are not handled here; the 200 ms drain loop picks them up in arrival
               // order. A null payload cannot occur because msg.toString() always returns a
               // String.
               pendingMessages.add(new StringPair(topic, msg.toString())); // This holds any outstanding messages
               // waiting for the message processor thread to pick them up.
               flashReceivedIndicator();
            }

            @Override
            public void connectionLost(Throwable cause)
            {
               getActivity().runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     statusText.setText(getString(R.string.connection_lost));
                  }
               });
            }


            @Override
            public void deliveryComplete(IMqttDeliveryToken token)
            {
            }


            @Override
            public void connectComplete(boolean reconnect, String serverURI)
            {
               // Also fires after automatic reconnects, with reconnect set to true, so the status
               // line shows the broker URI again.
               getActivity().runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     statusText.setText(getString(R.string.connected_to) + " " + serverURI);
                  }
               });
            }
         });

         // An asynchronous connect. Subscribing and announcing wait for onSuccess, because
         // publishing or subscribing before the connection exists would fail.
         DeviceListFragment.mqttClient.connect(conOpt, this, new IMqttActionListener()
         {
            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception)
            {
               exception.printStackTrace();
            }

            @Override
            public void onSuccess(IMqttToken asyncActionToken)
            {
               // Messages published while disconnected are kept in memory, up to 100. When the
               // buffer is full the oldest are not dropped, and nothing survives a restart.
               DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
               disconnectedBufferOptions.setBufferEnabled(true);
               disconnectedBufferOptions.setBufferSize(100);
               disconnectedBufferOptions.setPersistBuffer(false);
               disconnectedBufferOptions.setDeleteOldestMessages(false);
               mqttClient.setBufferOpts(disconnectedBufferOptions);
               // The order matters: the subscription has to be in place before the announce
               // request, or the replies would be missed.
               subscribeToTopics(); // if the connect attempt succeeded, then subscribe to topics.
               sendAnnounceCommand(); // Ask for devices to announce themselves
               sendUpdateCommand(); // And also ask for firmware updates from devices
            }
         });
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

   }


   private void subscribeToTopics()
   {
      try
      {
         // QoS 0 on the shellies/# wildcard also delivers this app's own "shellies/command"
         // publishes, which dispatchMessage then ignores.
         mqttClient.subscribe("shellies/#", 0, null, new IMqttActionListener()
         {

            @Override
            public void onSuccess(IMqttToken asyncActionToken)
            {
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception)
            {
            }
         });
      }
      catch (MqttException e)
      {
         System.err.println("Exceptionst subscribing");
         e.printStackTrace();
      }
   }


   private void createDiscoveryListener()
   {
      // Only onServiceFound has behaviour; starting, stopping, losing a service and failures are
      // all ignored.
      discoveryListener = new NsdManager.DiscoveryListener()
      {

         @Override
         public void onStopDiscoveryFailed(String regType, int errorCode)
         {
         }

         @Override
         public void onStartDiscoveryFailed(String regType, int errorCode)
         {
         }

         @Override
         public void onServiceLost(NsdServiceInfo serviceInfo)
         {
         }

         @Override
         public void onServiceFound(NsdServiceInfo service)
         {
            // Keeps only services whose name begins with "shelly", in any letter case, such as
            // "ShellyPlug-ABC" or "shelly1-ABC".
            if (service.getServiceName().toLowerCase().startsWith("shelly"))
            {
               // Check if this service is already on the list - if not, make a new entry
               Boolean isNew = true;
               // discoveredServices only gains entries after a successful resolve, so a service
               // still being resolved is not yet counted as seen.
               for (Mdns m : discoveredServices)
               {
                  if (m.getDeviceName().equals(service.getServiceName()))
                  {
                     isNew = false;
                  }
               }
               if (isNew == true)
               {
                  resolveService(service);
               }
            }
         }

         @Override
         public void onDiscoveryStopped(String serviceType)
         {
         }

         @Override
         public void onDiscoveryStarted(String regType)
         {
         }
      };
   }

   private void processMessageQueue()
   {
      processing = true;
      try
      {
         // Drains strictly from the head, so messages are handled in the order they were queued by
         // MQTT and by parseStatusResponse.
         if ((pendingMessages != null))
         {
            while (pendingMessages.size() > 0)
            {
               // Entries missing a topic or payload are dropped without dispatch.
               if (pendingMessages.get(0).getFirst() == null || pendingMessages.get(0).getSecond() == null)
               {
                  // The list entry is a "null" so let's just delete it.
                  pendingMessages.remove(0);
               }
               else
               {
                  try
                  {
                     String topic = pendingMessages.get(0).getFirst();
                     String message = pendingMessages.get(0).getSecond();

                     // The entry is removed before dispatching, so a message that throws during
                     // handling is not retried.
                     pendingMessages.remove(0); // Take the message off the waiting queue
                     if ((topic != null) && (message !=  null))
                        dispatchMessage(topic, message);
                  }
                  catch (NullPointerException e)
                  {
                     // Do nothing - there were no elements left in the queue
                  }
               }
            }
         }
      }
      catch (NullPointerException e)
      {
      }

      // Sorting and copying happen after every drain, even one that only held the poll
      // placeholder. That keeps the displayed list at most about 2 seconds behind devices.
      sortDevicesByIp();
      // deviceList is cleared and refilled in place; it now holds the same Device objects as
      // devices, not copies.
      deviceList.clear();
      deviceList.addAll(devices);

      // Refresh the list on the UI thread.
      getActivity().runOnUiThread(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // The adapter is refreshed on the UI thread because this method runs
                              // from queueHandler's runnable, and a finished drain also ends any
                              // pull-to-refresh spinner.
                              adapter.refresh();
                              stopRefreshIndicator();
                           }
                        }
      );
      // Cleared last, so the next tick can start a new drain; if an exception escapes above, the
      // flag stays true.
      processing = false;
   }

   private void parseStatusResponse(String response, Device dd)
   {
      try
      {
         // Turns a device's /status JSON into the topic/value pairs MQTT would have sent, named
         // "shellies/<device name>/...", and queues them, so handleDeviceMessage updates HTTP and
         // MQTT devices the same way. A missing required key throws JSONException and ends
         // parsing, but pairs already queued stay queued.
         JSONObject obj = new JSONObject(response);
         // update the shared device fields:
         String macAddress = "";
         Boolean newFW = false;
         String oldVersion = "";
         Boolean isRoller = false;

         if (obj.has("mac"))
         {
            macAddress = obj.getString("mac");
            // Starts a description-server lookup on every status reply that carries a MAC, so
            // every 2 seconds per HTTP device when serverUrl is set.
            fetchDeviceInfoByMac(macAddress);
         }

         if (obj.has("rollers"))
         {
            isRoller = true;
            // Only the first roller is read, and its state, power and position are queued under
            // roller/0.
            JSONObject roller = obj.getJSONArray("rollers").getJSONObject(0);
            String state = roller.getString("state");
            String power = roller.getString("power");
            Boolean isValid = roller.getBoolean("is_valid");
            Boolean safetySwitch = roller.getBoolean("safety_switch");
            Boolean overtemperature = roller.getBoolean("overtemperature");
            String stopReason = roller.getString("stop_reason");
            String lastDirection = roller.getString("last_direction");
            String currentPosition = roller.getString("current_pos");
            Boolean calibrating = roller.getBoolean("calibrating");
            Boolean positioning = roller.getBoolean("positioning");

            // The roller "state" becomes the payload of the bare roller/0 topic.
            // handleDeviceMessage marks the device as a roller only from longer roller topics such
            // as roller/0/power.
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/roller/0", state));
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/roller/0/power", power));
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/roller/0/pos", currentPosition));
         }

         if (obj.has("temperature"))
         {
            String currentTemperature = obj.getString("temperature");
            Boolean overTemperature = obj.getBoolean("overtemperature");
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/temperature", currentTemperature));
            // The boolean is turned into "1" or "0" so that it matches the string payload style of
            // the other topics.
            if(overTemperature)
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/overtemperature", "1"));
            else pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/overtemperature", "0"));
         }

         if (obj.has("inputs"))
         {

            JSONArray jArray = obj.getJSONArray("inputs");
            // The array index j becomes the input number, so the first entry is published as
            // input/0.
            for(int j=0; j< jArray.length(); j++)
            {
               JSONObject inputObj = jArray.getJSONObject(j);
               String inputState = inputObj.getString("input");
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/input/"+j, inputState));

               if(inputObj.has("event") && inputObj.has("event_cnt"))
               {
                  String evt = inputObj.getString("event");
                  String eventCount = inputObj.getString("event_cnt");
                  // The payload is built as a JSON string with the count left unquoted; for
                  // example event "S" with event_cnt 3 gives {"event":"S","event_cnt":3}.
                  String eventJson = "{\"event\":\""+evt+"\",\"event_cnt\":"+eventCount+"}";
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/input_event/"+j, eventJson));
               }
            }
         }

         if (obj.has("bat"))
         {
            // The battery value is read with getString, so a numeric value such as 87 is passed on
            // as "87".
            String batteryPercentage = obj.getJSONObject("bat").getString("value");
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/sensor/battery", batteryPercentage));
         }

         if (obj.has("adcs"))
         {
            // Only the first ADC channel is reported, as adc/0.
            String voltage = obj.getJSONArray("adcs").getJSONObject(0).getString("voltage");
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/adc/0", voltage));
         }

         if (obj.has("emeters"))
         {
            JSONArray emeters = obj.getJSONArray("emeters");
            // Each energy meter i produces five topics under emeter/i, named like MQTT's emeter
            // topics, for example reactive power under reactive_power.
            for (int i = 0; i < emeters.length(); i++)
            {
               JSONObject e = emeters.getJSONObject(i);
               String power = e.getString("power");
               String reactive = e.getString("reactive");
               String voltage = e.getString("voltage");
               String total = e.getString("total");
               String totalReturned = e.getString("total_returned");
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/emeter/" + i + "/power", power));
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/emeter/" + i + "/reactive_power", reactive));
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/emeter/" + i + "/voltage", voltage));
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/emeter/" + i + "/total", total));
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/emeter/" + i + "/total_returned", totalReturned));
            }
         }

         if (obj.has("meters"))
         {
            // This section is for devices which report "meters" rather than "emeters"
            JSONArray meters = obj.getJSONArray("meters");
            for (int i = 0; i < meters.length(); i++)
            {
               JSONObject meter = meters.getJSONObject(i);
               String mPower = meter.getString("power");
               // Meter topics fall under "light" when the same status also has a lights array,
               // otherwise under "relay". For example, meters[0] with power 12.5 on a dimmer
               // becomes ".../light/0/power" = "12.5".
               String mDeviceType = "relay";
               if(obj.has("lights"))
                  mDeviceType = "light";
               // The meter's "total" is published under the name "energy", and only when present.
               pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/" + mDeviceType + "/" + i + "/power", mPower));
               if (meter.has("total"))
               {
                  String mTotal = meter.getString("total");
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/" + mDeviceType + "/" + i + "/energy", mTotal));
               }
            }
         }

         if (obj.has("relays"))
         {
            JSONArray relays = obj.getJSONArray("relays");
            for (int i = 0; i < relays.length(); i++)
            {
               JSONObject relay = relays.getJSONObject(i);
               // A relay without an "overpower" key reports plain on/off. With overpower true the
               // state is "overpower", which takes precedence over ison; with false it reports
               // on/off again.
               Boolean isOn = relay.getBoolean("ison");
               if(!relay.has("overpower"))
               {
                  if(isOn)
                     pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/relay/" + i, "on"));
                  else
                     pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/relay/" + i, "off"));
               }
               else if (relay.getBoolean("overpower"))
               {
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/relay/" + i, "overpower"));
               }
               // Otherwise:
               else if(isOn)
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/relay/" + i, "on"));
               else
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/relay/" + i, "off"));
            }
         }

         if (obj.has("lights"))
         {
            JSONArray lights = obj.getJSONArray("lights");
            for (int i = 0; i < lights.length(); i++)
            {
               JSONObject l = lights.getJSONObject(i);
               Boolean isOn = l.getBoolean("ison");
               // Missing or unknown modes fall back to "light", so the topic segment is always
               // "light", "white" or "color".
               String mode = "light";
               if(l.has("mode"))
               {
                  switch(l.getString("mode"))
                  {
                     case "light":
                        mode ="light";
                        break;
                     case "white":
                        mode ="white";
                        break;
                     case "color":
                        mode ="color";
                        break;
                     default:
                        mode ="light";
                  }
               }

               // Check if the device is a bulb or colorbulb:
               if (dd.getName().toLowerCase().contains("shellybulb-") || dd.getName().toLowerCase().contains("shellycolorbulb-"))
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/color/" + i + "/status", l.toString()));
               else
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/" + mode + "/" + i + "/status", l.toString()));

               // Bulb devices always publish their raw light JSON under color/i/status, other
               // devices under their mode. The on/off pair always uses the mode segment with
               // upper-case "ON"/"OFF", unlike the lower-case relay payloads.
               if (isOn)
                  pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/" + mode + "/" + i, "ON"));
               else pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/" + mode + "/" + i, "OFF"));
            }
         }

         if (obj.has("tmp"))
         {
            // "tmp.tC" is published on the same temperature topic as the top-level "temperature"
            // key, so when both exist the later one, tmp, wins in queue order.
            String temperatureAsString = obj.getJSONObject("tmp").getString("tC");
            pendingMessages.add(new StringPair("shellies/" + dd.getName() + "/temperature", temperatureAsString));
         }

         if (obj.has("update"))
         {
            // Without an "update" object, newFW stays false and the firmware version stays empty,
            // and both are still written onto the device below.
            newFW = obj.getJSONObject("update").getBoolean("has_update");
            oldVersion = obj.getJSONObject("update").getString("old_version");
         }

         // Walks the displayed deviceList, whose entries are the same objects as in devices, so
         // changes apply to both lists.
         for (Device d : deviceList)
         {
            // Names are compared with ==, which matches when both Device objects hold the same
            // String instance, as the shared references copied into deviceList do.
            if (d.getName() == dd.getName())
            {
               d.setNewFw(newFW);
               d.setFwVersion(oldVersion);
               d.setLanDevice(true);
               // A status without "mac" leaves macAddress empty, so the device's MAC is set to "".
               // The roller flag below is only ever set, never cleared.
               d.setMac(macAddress.replaceAll("(..)(?!$)", "$1:"));
               if (isRoller)
               {
                  d.setRollerDevice(true);
               }
            }
         }


      }
      catch (JSONException e)
      {
         e.printStackTrace();


      }
   }

   private void handleDeviceMessage(String topic, String message)
   {
      // Example: "shellies/shelly1-ABC/relay/0" splits into
      // ["shellies","shelly1-ABC","relay","0"]; segment 1 names the device and the rest,
      // "relay/0", becomes the parameter key.
      String[] topicSegments = topic.split("/");
      Boolean isRoller = false;

      // Topics with fewer than two segments are ignored. This is how the "empty" placeholder from
      // pollDeviceStatus passes through without effect.
      if (topicSegments.length > 1)
      {
         String topicEnd = "";
         for (int j = 2; j < topicSegments.length; j++)
         {
            // The check runs before the current segment is appended, so "roller" only counts when
            // another segment follows it. "shellies/x/roller/0" sets isRoller; "shellies/x/roller"
            // alone does not.
            if (topicEnd.contains("roller"))
            {
               isRoller = true;
            }
            if (topicEnd.equals(""))
               topicEnd = topicSegments[j];
            else topicEnd = topicEnd + "/" + topicSegments[j];
         }
         Boolean found = false;
         for (int i = 0; i < devices.size(); i++)
         {
            // Device names must match the topic segment exactly; only the first match gets the
            // parameter.
            if (devices.get(i).getName().equals(topicSegments[1]))
            { // if a matching Device is found
               found = true;
               // add the new parameter to the identified Device
               Device d = devices.get(i);
               d.addParameter(topicEnd, message);
               // For shellyrgbw2 devices, the white and color modes replace each other: a white
               // topic removes the "color" parameter, and a color topic removes "white".
               if(topicSegments[1].startsWith("shellyrgbw2"))
               {
                  if(topicEnd.contains("white"))
                     d.removeParameter("color");
                  else if(topicEnd.contains("color"))
                     d.removeParameter("white");
               }
               // found is always true at this point, so this marks the device as a roller.
               if (isRoller)
               {
                  d.setRollerDevice(found);
               }
               devices.set(i, d);
               break;
            }
         }
         // A message from a device not in the list asks devices to announce, and the 2-second
         // throttle limits how often that happens. The announce reply then adds the device, but
         // this message's data is lost.
         if (!found)
         {
            sendAnnounceCommand(); // Send an MQTT announce command (2 second delay means it is not too much traffic) in case of a new device.
         }
      }
   }

   private void dispatchMessage(String topic, String message)
   {
      // Only exact topic strings match; every other topic is treated as device data.
      switch (topic)
      { // Handle any non-device related messages here:

         case "shellies/announce":
            handleAnnounce(topic, message);
            break;

         // These are the fragment's own announce/update commands, received back through the
         // wildcard subscription, and they are ignored.
         case "shellies/command":
            break;

         default:
            handleDeviceMessage(topic, message);
      }
   }


   /**
    * Called from Paho's thread for every message, so the colour change is posted to the UI thread.
    * Each flash shows red for 250 ms, then green again.
    */
   private void flashReceivedIndicator()
   {
      getActivity().runOnUiThread(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // Messages arriving close together each post their own reset, so the
                              // text stays red until 250 ms after the last one.
                              receivedDataText.setTextColor(Color.RED);
                              new Handler().postDelayed(new Runnable()
                              {
                                 public void run()
                                 {
                                    receivedDataText.setTextColor(Color.GREEN);
                                 }
                              }, 250);
                           }
                        }
      );
   }


   private void handleAnnounce(String topic, String message)
   {
      try
      {
         // Needs id, mac, ip, new_fw and fw_ver; if any is missing, JSONException drops the whole
         // announce.
         JSONObject obj = new JSONObject(message);
         String name = obj.getString("id");
         String mac = obj.getString("mac");
         String ip = obj.getString("ip");
         Boolean newFW = obj.getBoolean("new_fw");
         String fwVer = obj.getString("fw_ver");
         Boolean found = false;

         // Devices are matched by the announced id. A device first found over HTTP or mDNS under
         // the same name is taken over and marked as an MQTT device, which stops its HTTP status
         // polling.
         for (int i = 0; i < devices.size(); i++)
         {
            if (devices.get(i).getName().equals(name))
            { // if a matching Device is found
               found = true;
               // update the identified Device from the announce
               Device d = devices.get(i);
               d.setMac(mac.replaceAll("(..)(?!$)", "$1:"));
               d.setName(name);
               d.setIp(ip);
               d.setNewFw(newFW);
               d.setFwVersion(fwVer);
               d.setMqttDevice(true);
               devices.set(i, d);
               break;
            }
         }
         // A new device's MAC gets colons from the same regex as above. The later description
         // lookup passes the raw announced MAC, and fetchDeviceInfoByMac formats it itself.
         if (!found)
         {
            // create a new shelly device with the given name
            Device d = new Device(name);
            d.setMac(mac.replaceAll("(..)(?!$)", "$1:"));
            d.setName(name);
            d.setIp(ip);
            d.setNewFw(newFW);
            d.setFwVersion(fwVer);
            d.setMqttDevice(true);
            devices.add(d);
         }
         // Look up the MAC address on the description server to see if there is an entry:
         if (!serverUrl.equals(""))
            fetchDeviceInfoByMac(mac);


      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }

   // Request the settings of the device at the given IP address
   private void fetchDeviceSettings(final String ip)
   {
      // Both queues are created if missing, but the settings request always goes to requestQueue.
      if (requestQueue == null)
      {
         requestQueue = Volley.newRequestQueue(getActivity());
      }
      if (backupRequestQueue == null)
      {
         backupRequestQueue = Volley.newRequestQueue(getActivity());
      }
      // Plain HTTP to the device's local /settings endpoint, sent with the network's HTTP
      // credentials.
      String url = "http://" + ip + "/settings";
      // Create a new GET Request object
      Request<String> deviceSettingsRequest = new StringRequest(Request.Method.GET,
            url,
            new Response.Listener<String>()
            {
               @Override
               public void onResponse(String response)
               {
                  // Parse the response and then update the list
                  handleSettingsResponse(ip, response);

               }
            },
            new Response.ErrorListener()
            {
               @Override
               public void onErrorResponse(VolleyError error)
               {
               }
            })
      {
         @Override
         public Map<String, String> getHeaders()
         {
            Map<String, String> headers = new HashMap<String, String>();
            String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", basicAuth);
            return headers;
         }
      };
      // Timeout of 1000 ms with one retry and a backoff multiplier of 1, so the retry also waits
      // 1000 ms, and a dead IP costs about 2 seconds before the error listener silently drops it.
      deviceSettingsRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1f));
      requestQueue.add(deviceSettingsRequest);
   }

   // Parse device settings response
   private void handleSettingsResponse(final String ip, String response)
   {
      try
      {
         JSONObject obj = new JSONObject(response);
         // Replies without a "device" object, or without its mac or hostname, add nothing.
         if (obj.has("device"))
         {
            JSONObject device = obj.getJSONObject("device");

            String mac = device.getString("mac");
            String hostname = device.getString("hostname");

            // There is no duplicate check here; discoverDevicesFromServer checked the IP against
            // devices before sending the request. The MAC is stored as the device sent it.
            Device d = new Device(hostname);
            d.setName(hostname);
            d.setMqttDevice(false);
            d.setIp(ip);
            d.setMac(mac);
            devices.add(d);
            // The description lookup runs right away so the new entry can show its description on
            // the next list refresh.
            fetchDeviceInfoByMac(mac);
         }
      }
      catch (JSONException e)
      {

         e.printStackTrace();
      }
   }

   // This performs a status check on the devices by asking for the "/status" endpoint of each
   // device that is not reached over MQTT.
   private void pollDeviceStatus()
   {
      // Queues a /status request for every device not marked as an MQTT device; replies go through
      // parseStatusResponse into the message queue. After the loop, a placeholder "empty" pair is
      // queued so the drain loop refreshes the list even when no device replied.
      for (Device d : devices)
      {
         if (d.getMqttDevice() == false)
         {
            // It's a direct HTTP-connected device - put a status call into the request queue.

            // Check that there is a request queue, and initiate one if not.
            if (requestQueue == null)
               requestQueue = Volley.newRequestQueue(getActivity());

            // The second request queue is created here as well.
            if (backupRequestQueue == null)
               backupRequestQueue = Volley.newRequestQueue(getActivity());

            // Uses the device's current IP, so a new IP from mDNS or the cache is picked up on the
            // next 2-second poll.
            String url = "http://" + d.getIp() + "/status";

            // Create a new GET Request object
            Request<String> deviceStatusRequest = new StringRequest(Request.Method.GET,
                  url,
                  new Response.Listener<String>()
                  {
                     @Override
                     public void onResponse(String response)
                     {
                        // Parse the response and then update the list
                        parseStatusResponse(response, d);

                     }
                  },
                  new Response.ErrorListener()
                  {
                     @Override
                     public void onErrorResponse(VolleyError error)
                     {
                     }
                  })
            {
               @Override
               public Map<String, String> getHeaders()
               {
                  Map<String, String> headers = new HashMap<String, String>();
                  String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                  headers.put("Content-Type", "application/json");
                  headers.put("Authorization", basicAuth);
                  return headers;
               }
            };
            // The 1000 ms timeout with one retry keeps a slow device well inside the 2-second poll
            // period.
            deviceStatusRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1f));
            requestQueue.add(deviceStatusRequest);
         }
      }

      // Queue a placeholder entry so that the message processor runs and refreshes the list.
      pendingMessages.add(new StringPair("empty", "empty"));
   }


   private void stopRefreshIndicator()
   {
      // Posts to the UI thread because callers include the queue runnable and MQTT paths; nothing
      // is posted unless the spinner is showing.
      if(swipeRefresh.isRefreshing())
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               swipeRefresh.setRefreshing(false);
            }
         });
   }


   private void resolveService(NsdServiceInfo service)
   {


      // The listener is created anew for each service because NsdManager rejects a listener that
      // is already in use.
      NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener()
      {

         @Override
         public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
         {
            // Retry when another resolve is still active.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE)
            {
               // Only FAILURE_ALREADY_ACTIVE, another resolve still in progress, triggers an
               // immediate retry with the same service; any other failure drops this service until
               // discovery is restarted.
               resolveService(serviceInfo);
            }

         }

         @Override
         public void onServiceResolved(NsdServiceInfo newServiceInfo)
         {

            // This callback runs on a thread owned by NsdManager, so the Realm instance below is
            // opened and closed inside it.
            int port = newServiceInfo.getPort();
            InetAddress host = newServiceInfo.getHost();
            String mac = "";
            String ipAddress = host.getHostAddress();
            String deviceName = newServiceInfo.getServiceName();

            // Recording the resolved service makes onServiceFound skip later sightings of the same
            // name. The MAC is left empty because mDNS does not supply one here.
            discoveredServices.add(new Mdns(newServiceInfo.getServiceName(), host.getHostAddress(), port, mac));

            // If we are allowing caching, stash the IP address of the device
            if(cachingEnabled)
            {
               // The Realm is opened with the schema version and migration from DatabaseConfig and
               // RealmMigration, the same setup loadNetworkSettings and loadStoredDevices use.
               Realm.init(getActivity());
               RealmConfiguration.Builder realmConfig = new RealmConfiguration.Builder();
               realmConfig.schemaVersion(DatabaseConfig.getVersion());
               realmConfig.migration(new RealmMigration());
               Realm realm = Realm.getInstance(realmConfig.build());



               // Cache rows are keyed by network ID plus device name, so the same name on another
               // network gets its own row.
               if(networkId!=null)
               {
                  CachedDevices d;
                  RealmQuery<CachedDevices> realmQ = realm.where(CachedDevices.class);
                  realmQ.equalTo("networkID", networkId);
                  realmQ.equalTo("name", deviceName);

                  d = realmQ.findFirst();


                  // A single transaction covers both the IP update of an existing row and the
                  // creation of a new one.
                  realm.beginTransaction();
                  if (d != null)
                  {
                     // update the existing device entry:
                     d.setIp(ipAddress);
                  }
                  else
                  {
                     // create a new entry
                     d = realm.createObject(CachedDevices.class);
                     d.setNetworkID(networkId);
                     d.setName(deviceName);
                     d.setIp(ipAddress);
                  }
                  realm.commitTransaction();
               }
               // Closed even when networkId is null and nothing was written.
               realm.close();
            }

            for (Mdns m : discoveredServices)
            {
            }

            // Now check if the device is in the list and update its IP if so --
            // we could potentially plug a device in to a different Ethernet socket or reconnect a wifi bridge and thus obtain a new IP address.
            Boolean found = false;
            // Every device with this name gets the new IP, and none is duplicated.
            for (Device d : devices)
            {
               if (d.getName().equals(newServiceInfo.getServiceName()))
               {
                  d.setIp(host.getHostAddress());
                  found = true;
               }
            }

            // Devices found only by mDNS are added as non-MQTT devices, so pollDeviceStatus starts
            // querying their /status.
            if (!found)
            {
               // Create a new device and add to list
               Device d = new Device(newServiceInfo.getServiceName());
               d.setName(newServiceInfo.getServiceName());
               d.setMqttDevice(false);
               d.setIp(host.getHostAddress());
               devices.add(d);
            }
         }
      };
      nsdManager.resolveService(service, resolveListener);
   }

   private void sendAnnounceCommand()
   {
      // Publish an "announce" command to MQTT
      // ( we have a 2 second delay to make sure we are not spamming
      // with repeated requests )
      if ((System.currentTimeMillis() - lastAnnounceTime) >= 2000)
      {
         // lastAnnounceTime is updated further down even when there is no client or the publish
         // fails, so any attempt holds off the next one for 2 seconds. For example, calls at 0 ms
         // and 1500 ms publish once, and a call at 2000 ms publishes again.
         if (mqttClient != null)
         {
            try
            {
               // QoS 0 and not retained, so only devices online right now answer with their
               // announce messages.
               mqttClient.publish("shellies/command", "announce".getBytes(), 0, false);


            }
            catch (MqttException e)
            {
               e.printStackTrace();

            }
         }
         else
         {
            stopRefreshIndicator();
         }
         lastAnnounceTime = System.currentTimeMillis();
      }
   }

   private void sendUpdateCommand()
   {
      // Publish an "update" command to MQTT
      if (mqttClient != null)
      {
         try
         {
            // Unlike announce, this is not throttled; it goes out on every connect and every
            // refresh.
            mqttClient.publish("shellies/command", "update".getBytes(), 0, false);


         }
         catch (MqttException e)
         {
            e.printStackTrace();

         }

      }
      else
      {
         stopRefreshIndicator();
      }
   }

   @Override
   @SuppressLint("MissingPermission")
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            // Request code 1 is the one requestLocationPermission uses. When granted, nothing more
            // is needed, because the SSID is read on the next loadNetworkSettings. When denied,
            // the code falls through to the default branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted
               break;
            }
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   private void loadNetworkSettings()
   {
      String networkName;
      // The "settings" preferences hold the chosen network name and two switches: auto-switching,
      // off by default, and caching, on by default.
      SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
      networkName = settings.getString("networkName", null);
      Boolean autoSwitchNetworks = settings.getBoolean("autoSwitchNetworks", false);
      cachingEnabled = settings.getBoolean("enableCaching", true);

      // Check for the location permission if required for WiFi SSID autodetect

      if (autoSwitchNetworks)
         requestLocationPermission();

      // Get the current WiFi SSID and if it is good, assume we are on the network with that SSID:
      WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
      // The SSID is used only when auto-switching is on and the Wi-Fi association is complete;
      // otherwise currentWiFiNetwork stays null and the saved network name decides.
      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      String currentWiFiNetwork = null;

      if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && autoSwitchNetworks){
         currentWiFiNetwork = wifiInfo.getSSID();
      }

      Network n;
      Realm.init(getActivity());
      RealmConfiguration.Builder realmConfig = new RealmConfiguration.Builder();
      realmConfig.schemaVersion(DatabaseConfig.getVersion());
      realmConfig.migration(new RealmMigration());
      Realm realm = Realm.getInstance(realmConfig.build());
      RealmQuery<Network> q = realm.where(Network.class);
      q.equalTo("networkName", networkName);
      // A null networkName from preferences is passed to equalTo and can still leave n null, which
      // the early return below handles.
      n = q.findFirst();

      if(currentWiFiNetwork!=null)
      {
         // Strip the quote marks that surround the SSID
         if (currentWiFiNetwork.length() > 2)
         {
            // Android reports the SSID in double quotes, so the first and last characters are
            // dropped: "\"Home\"" becomes "Home". A value of two characters or fewer is left
            // unchanged.
            currentWiFiNetwork = currentWiFiNetwork.substring(1, currentWiFiNetwork.length() - 1);
         }
         // The characters are only walked through; the name is used unchanged.
         for (char ch : currentWiFiNetwork.toCharArray())
         {
         }

         RealmQuery<Network> ssidQuery = realm.where(Network.class);
         // A Network row named after the current Wi-Fi, after trimming, takes precedence over the
         // saved network name.
         ssidQuery.equalTo("networkName", currentWiFiNetwork.trim());
         Network newNetwork = ssidQuery.findFirst();

         if(newNetwork!=null)
         {
            n=newNetwork;
         }
      }
      // With no matching network, the fields keep their earlier values and the adapter credentials
      // are not updated.
      if (n == null)
      {
         realm.close();
         return;
      }
      // These values come from the Network row just found; connectMqtt, the HTTP requests, the
      // description lookups and the cache code all read them afterwards.
      brokerAddress = n.readMqttServer();
      brokerUser = n.readMqttUserName();
      brokerPassword = n.readMqttPassword();
      serverUrl = n.readDescriptionServer();
      username = n.readHttpUserName();
      password = n.readHttpPassword();
      networkId = n.readNetworkID();

      String token = n.readCloudTokenKey();
      String server = n.readCloudServer();

      // The adapter exists because onViewCreated runs before onResume, and it gets the same HTTP
      // credentials used for polling.
      adapter.setCredentials(username, password);
      realm.close();
   }

   // Show an intro dialog until the user confirms it.
   private void showIntroDialog()
   {
      // Defaults to true, so the dialog is shown until the user confirms it once.
      boolean showIntro = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("introPopup", true);

      if (showIntro)
      {
         AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
         adb.setTitle(getString(pl.net.zentator.shellymqtt.R.string.introPopupTitle));
         adb.setMessage(getString(pl.net.zentator.shellymqtt.R.string.introPopupMessage));
         // Only the positive button stores the flag; if the dialog is dismissed any other way, it
         // appears again on the next view creation.
         adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               if (getActivity() != null)
               {
                  // Remember that the intro has been shown:
                  SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = sharedPref.edit();
                  editor.putBoolean("introPopup", false);
                  editor.apply();
               }
            }
         });
         adb.show();
      }
   }

   public static void updateFirmwareVersion(String deviceName, String firmwareVersion)
   {
      // Static because it works on the static devices list, so other classes can call it without
      // this fragment's instance. Every device with that name is updated, and the change shows
      // after the next list refresh.
      for (Device d : devices)
      {
         if (d.getName().equals(deviceName))
         {
            d.setFwVersion(firmwareVersion);
         }
      }
   }

   private void sortDevicesByIp()
   {
      if (devices.size() > 1)
      {
         try
         {
            // Sorts devices in place on the queue thread. A concurrent change is caught and only
            // skips this sort.
            Collections.sort(devices, new Comparator<Device>()
            {
               // Compare the IP addresses with each octet padded to three characters.
               @Override
               public int compare(Device d1, Device d2)
               {
                  String[] s1 = d1.getIp().split("\\.");
                  String s1_formatted = String.format("%3s.%3s.%3s.%3s", s1[0], s1[1], s1[2], s1[3]);
                  String[] s2 = d2.getIp().split("\\.");
                  String s2_formatted = String.format("%3s.%3s.%3s.%3s", s2[0], s2[1], s2[2], s2[3]);

                  // A space sorts before any digit, so this string comparison orders the octets
                  // numerically: .9 comes before .10, where a plain string comparison would order
                  // .10 first.
                  return s1_formatted.compareTo(s2_formatted);
               }
            });
         }
         catch (ConcurrentModificationException e)
         {
            // Another thread may modify the list while it is being sorted.
            e.printStackTrace();
         }
      }
   }


   private void requestLocationPermission()
   {
      // Requests ACCESS_FINE_LOCATION with request code 1 only when it is not granted and Android
      // does not ask for a rationale; when a rationale is expected, nothing is requested.
      if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
               Manifest.permission.ACCESS_FINE_LOCATION))
         {

            // No explanation is shown and the permission is not requested again.

         }
         else
         {
            // No explanation needed, we can request the permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                  1);
         }
      }
   }



   /**
    * Runs on the Timer thread started in onResume. It merges the cached devices for the current
    * network into devices, adding those not already listed and writing the MACs of listed ones
    * back into the cache.
    */
   private void loadStoredDevices()
   {
      // Add the devices stored in the network cache to the list:
      if(networkId==null)
      {
         // We actually have to wait until we find the networkID before trying to fetch cache data!
         return;
      }
      // The Realm is opened on the Timer thread with the same configuration as elsewhere and
      // closed at the end, because a Realm instance is tied to the thread that opened it.
      Realm.init(getActivity());
      RealmConfiguration.Builder realmConfig = new RealmConfiguration.Builder();
      realmConfig.schemaVersion(DatabaseConfig.getVersion());
      realmConfig.migration(new RealmMigration());
      Realm realm = Realm.getInstance(realmConfig.build());


      RealmQuery<CachedDevices> query = realm.where(CachedDevices.class);
      query.equalTo("networkID", networkId);
      RealmResults<CachedDevices> realmResults = query.findAll();

      for (CachedDevices d : realmResults)
      {
         // Check that this device is not already listed:
         Boolean found = false;
         // Matching is by device name, so a cached row and a live device with the same name count
         // as one device.
         for (Device dd : devices)
         {
            if (dd.getName().equals(d.getName()))
            {
               found = true;
               // Update the MAC address if required:
               if (!"".equals(dd.getMac()))
               {
                  // The live device's MAC overwrites the cached one whenever it is not the empty
                  // string; a null MAC is also written.
                  realm.beginTransaction();
                  d.setMac(dd.getMac());
                  realm.commitTransaction();
               }
            }
         }
         if (found == false)
         {
            Device newDevice = new Device(d.getName());
            newDevice.setName(d.getName());
            newDevice.setMqttDevice(false);
            newDevice.setIp(d.getIp());
            newDevice.setMac(d.getMac());
            // Cached devices are added as non-MQTT devices with their stored IP, so the next
            // status poll checks whether they are still reachable.
            devices.add(newDevice);
         }
      }
      realm.close();
   }

}
