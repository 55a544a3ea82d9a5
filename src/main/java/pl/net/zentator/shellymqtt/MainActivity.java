/*
 * Hosts the device list fragment and offers static helpers that device rows call to reach devices.
 * publishMqtt sends on the shared client held by DeviceListFragment, sendAuthenticatedGet queues
 * an HTTP GET whose outcome is ignored, and startFirmwareUpdate chooses between the two. The
 * helpers need no activity instance, so holders can call them with just a context.
 */
package pl.net.zentator.shellymqtt;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;

import pl.net.zentator.shellymqtt.ui.fragments.DeviceListFragment;

/**
 * The start: shows the device list and holds the commands the device rows send, over MQTT on
 * the list's client or as an HTTP GET with Basic auth.
 */
public class MainActivity extends MainActivity_IAP {

    /**
     * Created on first use from the application context and kept for the life of the process, so
     * all requests share one queue that holds no activity.
     */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new DeviceListFragment())
                    .commit();
        }
    }

    public static void publishMqtt(String message, String topic) {
        // With no client yet, the message is dropped without notice.
        if (DeviceListFragment.mqttClient == null) {
            return;
        }
        try {
            // QoS 0 and not retained: the message is sent at most once, and the broker keeps no
            // copy for later subscribers.
            DeviceListFragment.mqttClient.publish(topic, message.getBytes(), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public static void sendAuthenticatedGet(Context context, String url, final String login, final String password) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
                String basicAuth = "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", basicAuth);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * MQTT is used when the device is reached over MQTT, else its HTTP update URL; a cloud-only
     * device gets nothing, as with the rows' other commands.
     */
    public static void startFirmwareUpdate(String deviceId, String ip, Context context, Boolean mqtt, Boolean lan, Boolean cloud, String login, String password) {
        // mqtt and lan are unboxed here, so both must be non-null. When both are true, MQTT wins.
        if (mqtt) {
            publishMqtt("update_fw", "shellies/" + deviceId + "/command");
        } else if (lan) {
            sendAuthenticatedGet(context, "http://" + ip + "/ota?update=1", login, password);
        }
    }
}
