/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
