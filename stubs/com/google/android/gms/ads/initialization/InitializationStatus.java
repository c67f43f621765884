/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {}
