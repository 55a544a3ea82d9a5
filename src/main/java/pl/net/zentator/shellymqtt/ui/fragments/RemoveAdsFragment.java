/*
 * Screen for buying or managing the remove-ads subscription. It relies on its host activity being
 * MainActivity_IAP, which it asks whether a purchase is active, uses to start the purchase flow,
 * and queries for the product's details and a status text. The button buys when nothing is active
 * and otherwise opens the Play Store subscription page. The status text is refreshed on every
 * resume.
 */
package pl.net.zentator.shellymqtt.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;

import pl.net.zentator.shellymqtt.MainActivity_IAP;
import pl.net.zentator.shellymqtt.R;

public class RemoveAdsFragment extends Fragment {

    Button removeAdsButton;
    TextView subscriptionStatus;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.remove_ads_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        removeAdsButton = (Button) view.findViewById(R.id.removeAds);
        subscriptionStatus = (TextView) view.findViewById(R.id.subscriptionStatus);

        // Remove ads button listener
        removeAdsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The cast works only while the fragment is attached to a MainActivity_IAP; any
                // other host throws ClassCastException.
                if(!((MainActivity_IAP)getActivity()).hasActivePurchase()) {
                    ((MainActivity_IAP) getActivity()).launchPurchase("pl.mge.net.shelly.remove_ads");
                    // Leaves this screen right after starting the purchase flow, before its result
                    // is known.
                    getActivity().onBackPressed();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=pl.mge.net.shelly.remove_ads&package=pl.net.zentator.shellymqtt"));
                    startActivity(intent);
                }
            }
        });
        // A long press always opens the subscription page, whatever hasActivePurchase would
        // return.
        removeAdsButton.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=pl.mge.net.shelly.remove_ads&package=pl.net.zentator.shellymqtt"));
                startActivity(intent);
                return true;
            }
        });

    // update remove ads button price...
        SkuDetails mRemoveAdsSkuDetails = ((MainActivity_IAP)getActivity()).getSkuDetails("pl.mge.net.shelly.remove_ads");
        // With details present, the label combines the subscribe_for string, the store price and
        // the year string, as in "<subscribe_for>: <price> / <year>". With null details the button
        // keeps its layout text.
        if (mRemoveAdsSkuDetails!=null)
            removeAdsButton.setText(getString(R.string.subscribe_for) + ": " + mRemoveAdsSkuDetails.getPrice() + " / " + getString(R.string.year));

    }

    @Override
    public void onResume() {
        super.onResume();
        subscriptionStatus.setText(((MainActivity_IAP)getActivity()).getSubscriptionStatus());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance survives configuration changes, but its views are still rebuilt,
        // so onViewCreated reattaches the listeners each time.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
