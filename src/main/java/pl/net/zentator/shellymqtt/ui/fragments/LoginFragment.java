/*
 * Shows a device's /status JSON, fetched over HTTP from the IP passed in the fragment arguments.
 * onCreate reads the IP and the saved HTTP credentials, and onViewCreated prefills the login form
 * with them. loadStatus runs on every resume, on the Log In button and on the refresh menu item.
 * Each request sends Basic authentication built from whatever the form fields hold at that moment.
 * A success hides the form and prints the JSON, while a 401 reveals the form so other credentials
 * can be typed.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.R;

public class LoginFragment extends Fragment {

    /**
     * These start empty but are replaced in onCreate by the argument values, which are null when a
     * key is absent.
     */
    String ip = "";
    String httpLogin = "";
    String httpPassword = "";
    TextView responseView;
    ConstraintLayout loginLayout;
    Button loginButton;
    EditText loginField;
    EditText passwordField;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.details_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginLayout = view.findViewById(R.id.login_layout);
        loginButton = view.findViewById(R.id.log_in);
        loginField = view.findViewById(R.id.login);
        passwordField = view.findViewById(R.id.password);
        responseView = view.findViewById(R.id.response);

        // Both credentials must be present to prefill; if either is null, both fields keep their
        // layout text.
        if(httpLogin!=null && httpPassword!=null) {
            loginField.setText(httpLogin);
            passwordField.setText(httpPassword);
        }

        // Log In button
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                loadStatus();
                // toggleSoftInput flips the keyboard: it shows it if hidden and hides it if shown.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onViewCreated, so the first request already carries the prefilled
        // credentials.
        loadStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            loadStatus();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadStatus(){

        // ip is inserted unchanged as the host, so it must already be a bare host or a host:port
        // pair.
        String url = "http://" + ip + "/status";

        StringRequest statusRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            // Takes the response from the status request
            @Override
            public void onResponse(String response) {
                loginLayout.setVisibility(View.GONE);

                try {
                    // The body is reparsed and reindented with four spaces per level. A body that
                    // is not a JSON object throws JSONException, which leaves the previous text in
                    // place while the form stays hidden.
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String formatted = jsonObject.toString(4);
                    responseView.setText(formatted);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // Shows the login form when the device answers 401
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // A failure with no HTTP response, such as a timeout, has a null
                    // networkResponse. The resulting NullPointerException is caught, so nothing on
                    // screen changes, and status codes other than 401 are ignored too.
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        loginLayout.setVisibility(View.VISIBLE);
                        responseView.setText("");
                    }
                } catch (NullPointerException e) {
                }
            }
        }) {

            // Passes some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // getHeaders is called when the request is sent, so the credentials come from the
                // fields at that time. For example, "admin" and "pw" give "admin:pw", which
                // encodes to "Basic YWRtaW46cHc=". NO_WRAP keeps the Base64 free of line breaks,
                // which a header value cannot carry.
                String creds = loginField.getText().toString() + ':' +  passwordField.getText().toString();
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adds the request to the request queue
        com.android.volley.toolbox.Volley.newRequestQueue(getContext()).add(statusRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = this.getArguments();
        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // Bundle that holds these keys.
        this.ip = args.getString("ip");
        this.httpLogin = args.getString("httpLogin");
        this.httpPassword =  args.getString("httpPassword");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_json, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){

    }

}
