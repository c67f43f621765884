/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads;

/** Handed to onAdFailedToLoad when an ad could not be loaded. */
public final class LoadAdError extends AdError {}
