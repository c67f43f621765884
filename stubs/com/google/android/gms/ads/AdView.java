/* Stands in for the Google Mobile Ads SDK, which no registry here serves: no networking, no creatives. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain view of the ad size's height, filled with one solid colour once an ad is loaded. */
public class AdView extends View {

    private AdSize size;
    private String adUnitId;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { this.size = size; requestLayout(); }

    public void setAdUnitId(String id) { adUnitId = id; }

    public String getAdUnitId() { return adUnitId; }

    public void loadAd(AdRequest request) { setBackgroundColor(0xFF8A94A6); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // A plain View with wrapped height would take all the height it is offered.
        int h = size == null ? 0 : (int) (size.getHeight() * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }
}
