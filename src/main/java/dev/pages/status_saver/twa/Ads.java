package dev.pages.status_saver.twa;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/*
 * Centralised ad logic. Builds the banner, and keeps one interstitial and one
 * rewarded ad loaded in advance so they show with no delay. Which ad units are
 * used is decided by AdsConfig.
 */
public final class Ads {

    private static InterstitialAd interstitial;
    private static RewardedAd rewarded;
    private static boolean inited = false;

    private Ads() {}

    /** Initialises the ads SDK and preloads the full-screen ads; later calls do nothing. */
    public static void init(Activity a) {
        // The flag is set before any SDK call, so a recreated activity calling init again starts
        // no second pair of loads.
        if (inited) return;
        inited = true;
        // The completion callback is empty, and the loads below are started without waiting for
        // it.
        MobileAds.initialize(a, (InitializationStatus s) -> { });
        loadInterstitial(a);
        loadRewarded(a);
    }

    /** Adds a banner to the parent container and starts loading it. */
    public static AdView banner(Activity a, ViewGroup parent) {
        AdView v = new AdView(a);
        v.setAdSize(AdSize.BANNER);
        v.setAdUnitId(AdsConfig.bannerId());
        parent.addView(v, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        v.loadAd(new AdRequest.Builder().build());
        return v;
    }

    private static void loadInterstitial(Activity a) {
        InterstitialAd.load(a, AdsConfig.interstitialId(), new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                // A failed load clears the field, so the next show call starts a fresh load
                // instead of showing.
                @Override public void onAdLoaded(InterstitialAd ad) { interstitial = ad; }
                @Override public void onAdFailedToLoad(LoadAdError e) { interstitial = null; }
            });
    }

    /** Shows an interstitial if one is ready. Returns true if it was shown. */
    public static boolean showInterstitial(Activity a) {
        // With nothing loaded, a load is started for a later call and this call reports false.
        if (interstitial == null) { loadInterstitial(a); return false; }
        // A full-screen ad shows once, so on dismissal, or when it fails to show, the field is
        // cleared and the next ad is loaded.
        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                interstitial = null; loadInterstitial(a);
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                interstitial = null; loadInterstitial(a);
            }
        });
        interstitial.show(a);
        return true;
    }

    private static void loadRewarded(Activity a) {
        RewardedAd.load(a, AdsConfig.rewardedId(), new AdRequest.Builder().build(),
            new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) { rewarded = ad; }
                @Override public void onAdFailedToLoad(LoadAdError e) { rewarded = null; }
            });
    }

    /**
     * Shows a short rewarded video and runs the given action when the reward is
     * earned. If the ad is not ready, the action runs immediately so the feature
     * never breaks just because an ad did not load.
     */
    public static void showRewarded(Activity a, Runnable onRewarded) {
        // With no ad ready the action runs at once, on the calling thread, and a load is started
        // for next time.
        if (rewarded == null) { loadRewarded(a); onRewarded.run(); return; }
        rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                rewarded = null; loadRewarded(a);
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                rewarded = null; loadRewarded(a);
            }
        });
        // The action runs only from the reward callback; if the ad is closed before the reward is
        // earned, it never runs.
        rewarded.show(a, (RewardItem item) -> onRewarded.run());
    }
}
