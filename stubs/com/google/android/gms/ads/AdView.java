/*
 * Stand-in for the Google Mobile Ads AdView: ads are not rebuilt here. It is an empty view group
 * that a layout can hold, so with no ad it takes no room, and loadAd shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadAd(AdRequest request) {
	}
}
