/*
 * Information screen that shows a banner ad when a network is available, an interstitial as soon
 * as one loads, and a close button. Both the close button and back navigation return to
 * JPMainClapActivity with CLEAR_TOP.
 */
package com.belrenex.toolsapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class JPWorksActivity extends AppCompatActivity {

    Button closebtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpactivity_clapworks);
        setTitle("Clap Phone Finder!");

        // The banner is added to r_layout2 only with a network; otherwise the layout stays empty.
        if (Global.isNetworkAvailable(getApplication()))
        {
            LinearLayout r_layout = (LinearLayout) findViewById(R.id.r_layout2);
            AdView adView =new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(JPMainClapActivity.bannerAdUnitId);

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);

            r_layout.addView(adView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }


        closebtn = (Button) findViewById(R.id.closebtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JPWorksActivity.this, JPMainClapActivity.class);
                // CLEAR_TOP closes this screen if JPMainClapActivity is below it in the task; if
                // it is not, a new main screen opens above this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });




        // Prepare the Interstitial Ad Before Loading
        if (Global.isNetworkAvailable(getApplication()))
        {
            final InterstitialAd interstitialAd = new InterstitialAd(this);

            interstitialAd.setAdUnitId(JPMainClapActivity.interstitialAdUnitId);

            // Create ad request.
            AdRequest adRequest2 = new AdRequest.Builder().build();

            interstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    // The interstitial appears as soon as loading completes.
                    interstitialAd.show();
                };
            });
            // Begin loading your interstitial.
            interstitialAd.loadAd(adRequest2);

        }


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and the main screen is then brought up with
        // CLEAR_TOP.
        super.onBackPressed();
        Intent intent = new Intent(this, JPMainClapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }
}
