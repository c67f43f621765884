/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad hands its listener once it is earned. */
public final class RewardItem {}
