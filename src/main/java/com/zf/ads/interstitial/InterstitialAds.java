/*
 * Keeps the interstitial providers in a list, in order; count reports how many it holds.
 */
package com.zf.ads.interstitial;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads shown between levels, from the interstitial providers it holds.
 */
public class InterstitialAds {
	protected List<Object> providers = new ArrayList<Object>();

	public int count() {
		return providers.size();
	}
}
