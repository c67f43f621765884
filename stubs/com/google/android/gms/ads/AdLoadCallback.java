/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}

    /** Answers on the main thread, as the SDK does: the ad with an active network, an error without one. */
    public static <AdT> void answer(Context context, AdLoadCallback<AdT> callback, AdT ad) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        boolean online = cm != null && cm.getActiveNetwork() != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) callback.onAdLoaded(ad); else callback.onAdFailedToLoad(new LoadAdError());
        });
    }

    /** A loaded full-screen ad can be shown for one hour. */
    public static boolean expired(long loadedAt) {
        return SystemClock.elapsedRealtime() - loadedAt > 60 * 60 * 1000L;
    }
}
