/*
 * Answers the client's calls in memory from static fields shared by every instance, so each test
 * calls start first to clear what an earlier test left.
 */
package com.zaldelix.ctrm;

import android.app.Activity;
import android.net.Uri;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Branch's service: the game's Branch key and Branch's servers can't be had here, so
 * this Robolectric shadow of the real client's Branch class answers BranchHelper's calls itself, in
 * memory. A session answers with the link's query parameters (none without a link); the identity
 * is kept; credits start at zero and only grantCredits adds any; a redeem takes the amount from a
 * bucket only when the bucket holds that many; loadRewards answers whether a bucket changed since
 * its last answer; completed actions are recorded. The start and the tests apply it with
 * {@code @Config(shadows = BranchService.class)}.
 */
@Implements(Branch.class)
public class BranchService {
	private static final Map<String, Integer> credits = new HashMap<String, Integer>();
	static final List<String> actions = new ArrayList<String>();
	private static boolean changed;
	static String identity;

	/** A new client, made with this service in place, and no identity, credits, change or actions yet. */
	static void start() {
		ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
		credits.clear();
		actions.clear();
		changed = false;
		identity = null;
	}

	/** The service's side: the bucket earns the amount. */
	static void grantCredits(String bucket, int amount) {
		credits.put(bucket, credits.getOrDefault(bucket, 0) + amount);
		changed = true;
	}

	@Implementation
	protected boolean initSession(Branch.BranchReferralInitListener listener, Uri data, Activity activity) throws JSONException {
		JSONObject params = new JSONObject();
		if (data != null) {
			for (String name : data.getQueryParameterNames()) {
				params.put(name, data.getQueryParameter(name));
			}
		}
		// The listener runs before initSession returns, while the real Branch client answers
		// later, after a request to Branch's servers.
		listener.onInitFinished(params, null);
		return true;
	}

	@Implementation
	protected boolean isUserIdentified() {
		return identity != null;
	}

	@Implementation
	protected void setIdentity(String id) {
		identity = id;
	}

	@Implementation
	protected void loadRewards(Branch.BranchReferralStateChangedListener listener) {
		boolean answer = changed;
		changed = false;
		// This answer is also given at once, with no server request, unlike the real client.
		listener.onStateChanged(answer, null);
	}

	@Implementation
	protected int getCreditsForBucket(String bucket) {
		return credits.getOrDefault(bucket, 0);
	}

	@Implementation
	protected void redeemRewards(String bucket, int count) {
		int held = credits.getOrDefault(bucket, 0);
		if (count <= held) {
			credits.put(bucket, held - count);
			changed = true;
		}
	}

	@Implementation
	protected void userCompletedAction(String action) {
		actions.add(action);
	}
}
