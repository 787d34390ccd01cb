/*
 * Hosts the word-of-the-day screen. Both onCreate and onResume put a fresh WordDayFragment into
 * the activity's content area, and dictionary changes are forwarded to that fragment. Alongside it
 * the activity manages an ad bar. refreshAds decides whether ads may appear and builds either an
 * IMAdView or an AdView once. The ad listeners then call swapAdViews to trade places between that
 * ad and a static clickable banner image. The adSwapPending flag links these pieces: it records
 * that the ad view was swapped out, so the next dictionary change reloads it.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.fenlerel.billing.BillingUtils;
import com.fenlerel.util.tasks.Throttle;
import com.fenlerel.msdict.viewer.data.AppDataStore;
import com.fenlerel.msdict.viewer.ads.AdPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WordDayActivity extends FragmentActivity implements MSDictApp.WordChangeListener, BaseFragment.FragmentCallbacks {
	/**
	 * Reads a boolean resource, so the answer follows whichever resource qualifier set the device
	 * matches rather than any runtime check.
	 */
	public boolean isMultiPane() {
	    return  getResources().getBoolean(R.bool.multi_pane_layout);
	}
	
	/**
	 * Replaces whatever fragment sits in the activity's root content container; commit queues the
	 * transaction rather than running it immediately.
	 */
	void replaceFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	
    /**
     * Locale.US keeps the full month name in English whatever the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    
    ImageView adBannerImage;
    /**
     * Holds either an IMAdView or an AdView, decided once when refreshAds first creates it; later
     * code tells the two apart with instanceof.
     */
    View adView;
    
    /**
     * Set from the launching intent in onCreate; onBackPressed uses it to decide whether
     * MainActivity must be started.
     */
    boolean startedFromMain = false;
    Throttle refreshThrottle = null;
    
    /**
     * A visible buy dialog is dismissed before the content fragment is swapped for a new
     * WordDayFragment.
     */
    void resetToMain() {
		if (buyDialog != null)
			buyDialog.dismiss();
		replaceFragment(new WordDayFragment());
    }


	@Override
	public void onFragmentChanged(Fragment newFragment, String title) {
	}
	
	/**
	 * Created on first use by showBuyDialog and reused after that; resetToMain dismisses it.
	 */
	private BuyDialogFragment buyDialog;
	
	/**
	 * True once a failing ad has been swapped out for the banner image and not yet reloaded;
	 * onDictionaryChanged passes it to refreshAds as the reload flag, and refreshAds clears it
	 * whenever it creates or reloads an ad view.
	 */
	boolean adSwapPending = false;
	
	/**
	 * Puts show in place of hide when show is detached and hide is attached.
	 */
	void swapAdViews(View hide, View show) {
		// The guard makes each swap happen at most once per state: a repeated success or failure
		// callback finds show already attached or hide already detached and does nothing.
		if (
				show != null &&
				show.getParent() == null &&
				hide != null &&
				hide.getParent() != null
				) {
			ViewGroup parent = (ViewGroup)hide.getParent();
			parent.removeView(hide);
			// show takes hide's parent but is appended after that parent's other children, not at
			// hide's old position.
			parent.addView(show);
			
			// Only swapping the ad view out marks it for reload; swapping the banner out means an
			// ad is now showing.
			if (hide == adView)
				adSwapPending = true;
		}
	}
	
    @Override
    public void onDictionaryChanged(String newDict,
            String newFulltextDict, boolean differentLanguage) {
        // Null or empty names leave the stored ad dictionary untouched.
        if (newDict!=null && newDict.length()>0)
            AdPreferences.setDictionary(newDict);
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Only a WordDayFragment is updated; if another fragment or none occupies the content
        // area, the change reaches only the ads.
        if (f instanceof WordDayFragment) {
        	WordDayFragment wf = (WordDayFragment)f;
        	wf.setDictionary(newDict);
        	wf.reload();
        }

		// Ads are refreshed only when no dictionary change is still pending, and the ad is
		// reloaded only if an earlier failure swapped it out.
		if (AppDataStore.getInstance(this).getPendingDictionary() == null)
			refreshAds(adSwapPending);
    }
	
	/**
	 * Shows a static banner first and swaps in the AdMob or
	 * InMobi banner once it has loaded.
	 */
    void refreshAds(boolean reload) {
        
        // Set whenever this call creates or reloads an ad view; at the end it clears
        // adSwapPending.
        boolean newAdView = false;
        
        // The lite and non-lite branches together reduce to this: ads are hidden whenever
        // BillingUtils.adsAllowed is false or MainActivity.areAdsEnabled is false.
        if (
                (
                 MSDictApp.isLiteVersion(this)
                 &&
                 !BillingUtils.adsAllowed(this)
                )
                ||
                !MainActivity.areAdsEnabled()
                ||
                (
                 !MSDictApp.isLiteVersion(this)
                 &&
                 !BillingUtils.adsAllowed(this)
                ))
        {
            // Views are hidden rather than removed, so a later call can simply make them visible
            // again.
            if (adView != null)
                adView.setVisibility(View.GONE);
            if (adBannerImage != null)
                adBannerImage.setVisibility(View.GONE);
        }
        else {
	        AppDataStore ds = AppDataStore.getInstance(this); 
	
	        // A null id skips all ad work, leaving existing views in whatever visibility they had.
	        String id = ds.getAdId();
	        if (id != null) {
	            // If adBannerImage doesn't exist, create it
	            // and show it.  This should be shown before
	            // any AdMob/InMobi adViews are created.
	            if (adBannerImage == null) {
	                // The banner is built once and reused; later calls only make it visible again.
	                adBannerImage = new ImageView(this);
	                
	                if (MSDictApp.isTablet())
	                    adBannerImage.setImageResource(R.drawable.ad_banner_tablet);
	                else
	                    adBannerImage.setImageResource(R.drawable.ad_banner_phone);
		
	                // The alpha byte b0 (176 of 255) gives a translucent black behind the banner,
	                // matching the AdView background below.
	                adBannerImage.setBackgroundColor(Color.parseColor("#b0000000"));
		            adBannerImage.setVisibility(View.VISIBLE);
		            adBannerImage.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View view) {
		        		  Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(
		        		      Uri.parse("http://www.dictionary-vendor.example/mobile"));
		        		  startActivity(browserIntent);
		        		}
		        	}); 
	            }
	            else {
		            adBannerImage.setVisibility(View.VISIBLE);
	            }
	
			    // create adView if it's not already there
			    if (adView == null) {
	                // InMobi ads
	                if (ds.useInMobi()) {
	                    // InMobi creates the ad view automatically,
	                    // all we need to do is tell it who we are
	                    // and add it to our main_view.
	                	
	                	ViewGroup main_view = (ViewGroup)findViewById(R.id.main_view);
	                	
	                	View inMobiView = 
	                			LayoutInflater.from(this).inflate(R.layout.ad_bar_inmobi, null, false);
	                	main_view.addView(inMobiView);
	                	
	                    // The lookup must come after addView, since findViewById searches only the
	                    // activity's attached view hierarchy.
	                    adView = findViewById(R.id.ad_view_inmobi);
	                    ((IMAdView)adView).setAppId(id);
	                    ((IMAdView)adView).setIMAdListener(new IMAdListener() {
	                        public void onAdRequestCompleted(IMAdView adView) {
	                            // The listener parameter shadows the field, so the outer adView is
	                            // reached through WordDayActivity.this.
	                            swapAdViews(adBannerImage, WordDayActivity.this.adView);
	                        }
	                        public void onDismissAdScreen(IMAdView adView) {}
	                        // On failure the ad view gives its place back to the banner, and that
	                        // swap sets adSwapPending.
	                        public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
	                            swapAdViews(WordDayActivity.this.adView, adBannerImage);
	                        }
	                        public void onLeaveApplication(IMAdView adView) {}
	                        public void onShowAdScreen(IMAdView adView) {}
	                    });
	        	
			    	    ((IMAdView)adView).loadNewAd();
			    		
	                    newAdView = true;
                    }
			        // Google ads
                    else {
                        // Built in code rather than inflated; the ad unit id and size must be set
                        // before loadAd is called below.
                        adView = new AdView(this);
                        ((AdView)adView).setAdUnitId(id);
                        ((AdView)adView).setAdSize(AdSize.SMART_BANNER);
                        // Create a transparent black background
                        ((AdView)adView).setBackgroundColor(Color.parseColor("#b0000000"));
    			    	((AdView)adView).setAdListener(new AdListener() {
    	                    @Override
    	                    public void onAdFailedToLoad(int errorCode) {
    	                        super.onAdFailedToLoad(errorCode);
    	                        swapAdViews(WordDayActivity.this.adView, adBannerImage);
    	                    }
    	                    
    	                    @Override
    	                    public void onAdLoaded() {
    	                        super.onAdLoaded();
    	                        swapAdViews(adBannerImage, WordDayActivity.this.adView);
    	                    }
    	                    
    	        		});
                        // The AdView fills the width, takes its own height and is appended as the
                        // last child of main_view.
                        ViewGroup main_view = (ViewGroup)findViewById(R.id.main_view);
        	        	LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
        		                LinearLayout.LayoutParams.MATCH_PARENT,
        		                LinearLayout.LayoutParams.WRAP_CONTENT
        		                );
        	        	main_view.addView(adView, adParams);
                        ((AdView)adView).loadAd(new AdRequest.Builder().build());
                        newAdView = true;
                    }
			    } else {
                    // An existing ad view hidden by an earlier call becomes visible again; it is
                    // not reloaded unless reload is set.
                    adView.setVisibility(View.VISIBLE);
			    }
	            // For example, after a failure adSwapPending is true and onDictionaryChanged
	            // passes true. An existing view then gets loadNewAd or loadAd, newAdView becomes
	            // true, and adSwapPending is cleared. A view created in this same call is not
	            // loaded a second time.
	            if (reload) {
	                if (adView != null && !newAdView)
                        if (adView instanceof IMAdView)
                            ((IMAdView)adView).loadNewAd();
                        else
                        if (adView instanceof AdView)
	                        ((AdView)adView).loadAd(new AdRequest.Builder().build());
	                    
	                newAdView = true;
	            }
	        }
	        if (newAdView)
	            adSwapPending = false;
        }
    }
	
	@Override
	public void onBackPressed() {
		// When this screen was not opened from MainActivity, MainActivity is started with
		// CLEAR_TOP before finishing, so Back leads there and closes any activities above an
		// existing instance in the task.
		if (!startedFromMain) {
	        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		}
		super.onBackPressed();
	}
	
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
	     startedFromMain = intent.getBooleanExtra("startedFromMain", false);

		// setStatusBarColor exists only from API 21, hence the version gate and the NewApi
		// suppression.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor(getResources().getColor(R.color.orangeDarkColor));
		}

        // runOnUiThread makes refreshAds, which creates and attaches views, run on the UI thread
        // whichever thread the Throttle calls this Runnable from.
        refreshThrottle = new Throttle(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshAds(false);
                    }
                });
            }
        });

        // While this activity is in front, the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // onResume runs right after this and replaces the fragment again.
        resetToMain();
    }

	public void showBuyDialog() {
		// show commits a fragment transaction, which throws IllegalStateException once the
		// activity state has been saved; the request is then silently dropped.
		try {
			if (buyDialog == null)
				buyDialog = new BuyDialogFragment();
			buyDialog.show(getSupportFragmentManager(), "Buy fragment");
		}
		catch (IllegalStateException ex) {
		}	
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // Errors while replacing the fragment are ignored.
        try {
        	// Each resume rebuilds the content with a new WordDayFragment, except while the
        	// activity is finishing.
        	if (!isFinishing())
        		resetToMain();
        }
        catch (Exception e) {
        }
    }
}
