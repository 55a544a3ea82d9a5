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

import c.a.a.p;
import c.a.a.u;
import c.a.a.w.o;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.net.zentator.shellymqtt.R;

public class LoginFragment extends Fragment {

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
                InputMethodManager imm = (InputMethodManager) k().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    @Override
    public void A0() {
        super.A0();
        loadStatus();
    }

    @Override
    public boolean t0(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            loadStatus();
            return true;
        } else {
            return super.t0(item);
        }
    }

    private void loadStatus(){

        String url = "http://" + ip + "/status";

        // 0 is a GET request
        o jsObjectRequest = new o(0, url, new p.b_2<String>() {

            // Takes the response from the status request
            @Override
            public void a(String response) {
                loginLayout.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String formatted = jsonObject.toString(4);
                    responseView.setText(formatted);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new p.a_2() {

            // Shows the login form when the device answers 401
            @Override
            public void a(u error) {
                try {
                    if (error.b.a == 401) {
                        loginLayout.setVisibility(View.VISIBLE);
                        responseView.setText("");
                    }
                } catch (NullPointerException e) {
                }
            }
        }) {

            // Passes some request headers
            @Override
            public Map<String, String> s() {
                Map<String, String> headers = new HashMap<>();
                String creds = loginField.getText().toString() + ':' +  passwordField.getText().toString();
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Adds the request to the request queue
        c.a.a.w.p.a(s()).a(jsObjectRequest);
    }

    @Override
    public void f0(Bundle savedInstanceState) {
        super.f0(savedInstanceState);
        m1(true);
        Bundle args = this.q();
        this.ip = args.getString("ip");
        this.httpLogin = args.getString("httpLogin");
        this.httpPassword =  args.getString("httpPassword");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_json, menu);
    }

    @Override
    public void x0(Menu menu){

    }

}
