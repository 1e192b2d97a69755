// Stand-in for the Branch deep-link and referral service's client (io.branch.referral), which
// can't be had here. Written from BranchHelper's calls, with only those members: the session
// answers with the link's query parameters, credits live in memory and start at zero, and only
// grantCredits, the service's part, adds any (tests alone call it).
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d {

	/** Answers a session's start with the referring parameters, or an error. */
	public interface e {
		void a(JSONObject referringParams, io.branch.referral.f error);
	}

	/** Answers whether the credits changed since the last answer, or an error. */
	public interface f {
		void a(boolean changed, io.branch.referral.f error);
	}

	private static d instance;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, Integer> credits = new HashMap<String, Integer>();
	private Map<String, Integer> lastAnswered = new HashMap<String, Integer>();
	/** The identity set with a(String), null until then. */
	public String identity;
	/** The completed events recorded with c(String), in order. */
	public final List<String> completedEvents = new ArrayList<String>();

	/** The one client. */
	public static synchronized d a(Context context) {
		if (instance == null) {
			instance = new d();
		}
		return instance;
	}

	/** The one client, once a(Context) made it. */
	public static synchronized d b() {
		return instance;
	}

	/**
	 * Starts a session: the listener gets, on the main thread, the link's query parameters (none
	 * without a link) and no error.
	 */
	public void a(final e listener, Uri link, Activity activity) {
		final JSONObject params = new JSONObject();
		try {
			if (link != null && link.isHierarchical()) {
				for (String name : link.getQueryParameterNames()) {
					params.put(name, link.getQueryParameter(name));
				}
			}
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
		main.post(new Runnable() {
			public void run() {
				listener.a(params, null);
			}
		});
	}

	/** Whether an identity is set. */
	public boolean f() {
		return identity != null;
	}

	/** Sets the identity. */
	public void a(String identity) {
		this.identity = identity;
	}

	/** Redeems amount credits from the bucket, when it holds that many. */
	public synchronized void a(String bucket, int amount) {
		int held = b(bucket);
		if (amount > 0 && held >= amount) {
			credits.put(bucket, held - amount);
		}
	}

	/** Answers, on the main thread, whether any bucket's credits changed since the last answer. */
	public void a(final f listener) {
		final boolean changed;
		synchronized (this) {
			changed = !credits.equals(lastAnswered);
			lastAnswered = new HashMap<String, Integer>(credits);
		}
		main.post(new Runnable() {
			public void run() {
				listener.a(changed, null);
			}
		});
	}

	/** The bucket's credits. */
	public synchronized int b(String bucket) {
		Integer held = credits.get(bucket);
		return held == null ? 0 : held;
	}

	/** Records a completed event. */
	public synchronized void c(String event) {
		completedEvents.add(event);
	}

	/** The service's part: grants credits to a bucket. */
	public synchronized void grantCredits(String bucket, int amount) {
		credits.put(bucket, b(bucket) + amount);
	}
}
