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
                if(!((MainActivity_IAP)k()).hasActivePurchase()) {
                    ((MainActivity_IAP) k()).launchPurchase("pl.mge.net.shelly.remove_ads");
                    k().onBackPressed();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=pl.mge.net.shelly.remove_ads&package=pl.net.zentator.shellymqtt"));
                    startActivity(intent);
                }
            }
        });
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
        SkuDetails mRemoveAdsSkuDetails = ((MainActivity_IAP)k()).getSkuDetails("pl.mge.net.shelly.remove_ads");
        if (mRemoveAdsSkuDetails!=null)
            removeAdsButton.setText(K(R.string.subscribe_for) + ": " + mRemoveAdsSkuDetails.b() + " / " + K(R.string.year));

    }

    @Override
    public void A0() {
        super.A0();
        subscriptionStatus.setText(((MainActivity_IAP)k()).getSubscriptionStatus());
    }

    @Override
    public void f0(Bundle savedInstanceState) {
        super.f0(savedInstanceState);
        m1(true);
        r1(true);
    }

    @Override
    public void Z(Bundle savedInstanceState) {
        super.Z(savedInstanceState);
    }

}
