/*
 * Keeps analytics settings and logs tracking calls. The constructor fills a JSON object of super
 * properties from the system info; initEnum sets one bit mask per analytics system, and the
 * logEvent overloads test those masks against the caller's devices value. Most tracking methods
 * only write to Logger or do nothing, and the lifecycle hooks are empty.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;

import com.zf.utils.Logger;
import com.zf.utils.ThreadPools;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ZAnalytics implements LifecycleListener {
	protected String TAG = "Analytics";
	protected PrefsCache prefs;
	protected Context app;
	protected Activity activity;

	// Analytics systems
	protected int FLURRY;
	protected int MIXPANEL;
	protected int PIXAPI;
	protected int APPSFLYER;
	protected int FACEBOOK;
	protected int GOOGLE;
	protected int WIZZO;
	
	// Super properties
	protected JSONObject superprops = new JSONObject();
	
	/**
	 * The application context is kept alongside the activity. A JSON error is printed, and any
	 * properties after the failing put are skipped.
	 */
	public ZAnalytics(Activity activity, ZSystemInfo sysInfo, PrefsCache prefs) {
		this.activity = activity;
		this.app = activity.getApplicationContext();
		this.prefs = prefs;

        try {
	        superprops.put("app", "Cut the Rope Magic");
            superprops.put("package", sysInfo.getPackageName());
            superprops.put("version", sysInfo.getAppVersion());
            superprops.put("market", "google");
		} catch (JSONException e) {
			e.printStackTrace();
		}

    }
	
	private ThreadPoolExecutor longFunctionsExecutor = ThreadPools.create(1, 1);
	
	private Map<String, String> conversionData;
	private final AtomicReference<Map<String, String>> conversionDataAtomic =
			new AtomicReference<Map<String, String>>();
	
	/**
	 * Returns null, so callers get no iterator.
	 */
	public Iterator<Map.Entry<String, String>> getConversionData() {
		return null;
	}

	String getOption(String key) {
		return prefs.getString(key);
	}

	public void incrementProperty(String prop, int value) {
		Logger.log(TAG, "Property incremented: " + prop + " += " + value);
	}
	
	/**
	 * A system counts as selected when devices & its mask is 1 or more. For example, devices 6
	 * with GOOGLE 4 gives 4, so the Google branch runs. A mask left at 0, the value before this
	 * call, never matches.
	 */
	public void initEnum(
			int flurry,
			int mixpanel,
			int pixapi,
			int appsflyer,
			int facebook,
			int google,
			int wizzo) {
		FLURRY = flurry;
		MIXPANEL = mixpanel;
		PIXAPI = pixapi;
		APPSFLYER = appsflyer;
		FACEBOOK = facebook;
		GOOGLE = google;
		WIZZO = wizzo;
	}

	@Override
	public void zOnDestroy() {}

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	public void logEcommerceEvent(String location, String price, String rev) {
	}

	public void logEvent(String event, int devices) {
		Logger.log(TAG, "Event fired: " + event);
		if ((devices & FLURRY) >= 1) {
		}
	}

	public void logEvent(String event, String arg, int devices) {
		Logger.log(TAG, "Event logged: " + event + " " + arg);
	}

	public void logEvent(String event, Map<String,String> props, int devices) {
		Logger.log(TAG, "Event logged (with params): " + event);
		if ((devices & FLURRY) >= 1) {
		}
		if ((devices & GOOGLE) >= 1) {
			// Only an event named "ecommerce" is checked; id, price and currency must all be
			// present, and they are passed to logEcommerceEvent in that order.
			if (event.equals("ecommerce")) {
				String id = props.get("id");
				String price = props.get("price");
				String currency = props.get("currency");
				if (id != null && price != null && currency != null) {
					logEcommerceEvent(id, price, currency);
					Logger.log(TAG, "Ecommerce event ("
							+ id + ", " + price + ", " + currency + ")");
				} else {
					Logger.log(TAG, "Wrong ecommerce event params");
				}
			}
		}
	}

	public void logPurchase(double price, String reference, String currency, int devices)
	{
		Logger.log(TAG, "Purchase logged: " + price + " " + reference);
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void setCurrencyCode(String currencyCode, int devices) {
		Logger.log(TAG, "Currency set: " + currencyCode);
	}

	public void setProperty(String name, String value) {
		Logger.log(TAG, "Property set: " + name + " = " + value);
	}

	public void trackPayment(Map<String, String> productData, Map<String, String> extraData) {
	}
}
