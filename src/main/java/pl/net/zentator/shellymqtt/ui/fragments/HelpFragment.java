/*
 * Shows the help page. The layout is inflated first, then its WebView loads a local HTML asset
 * chosen by the device's default language.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import pl.net.zentator.shellymqtt.R;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The help layout must contain a WebView with this ID, or the calls below fail with a
        // NullPointerException.
        WebView webView = view.findViewById(R.id.webView);
        // INSIDE_OVERLAY draws the scroll bars over the content inside the padding, so they take
        // no width from the page.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // getLanguage gives a lowercase code such as "pl". The en branch, the pl branch and the
        // default branch each load about_en.html.
        String currentLanguage = Locale.getDefault().getLanguage();
        switch (currentLanguage) {
            case "en":
                webView.loadUrl("file:///android_asset/about_en.html");
                break;
            case "pl":
                webView.loadUrl("file:///android_asset/about_en.html");
                break;
            default:
                webView.loadUrl("file:///android_asset/about_en.html");
        }
    }
}
