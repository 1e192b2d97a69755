/*
 * Connects the game to the Branch referral SDK. onStart opens a session with the launching
 * intent's URI, sets the Android ID as identity if the user is not yet identified, and passes the
 * referring parameters as JSON to native code on the GL thread. The static methods redeem rewards,
 * track actions and reload credits through the static activity, so a helper must be constructed
 * before any of them is called. Each resume reloads the stardust and hints credits and sends them
 * to native code.
 */
package com.zaldelix.ctrm;

import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;

import com.zf.LifecycleListener;
import com.zf.ZSystemInfo;
import com.zf.utils.Logger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class BranchHelper implements LifecycleListener {

	private static final String stardustBucket = "stardust";
	private static final String hintsBucket = "hints";
	/**
	 * Static, and replaced by every constructor call, so the static methods use whichever
	 * activity, view and system info were set last.
	 */
	private static FragmentActivity m_activity;
	private static GLSurfaceView m_view;
	private static ZSystemInfo m_info;

	public BranchHelper(FragmentActivity activity, GLSurfaceView view,
			ZSystemInfo info) {
		m_activity = activity;
		m_view = view;
		m_info = info;
	}

	public void onStart() {
		// Branch init
		Branch.getInstance(m_activity.getApplicationContext()).initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(final JSONObject referringParams,
					BranchError error) {
				// On error only the message is logged, and native code receives no init callback.
				if (error == null) {
					Branch branch = Branch.getInstance();
					if (!branch.isUserIdentified()) {
						branch.setIdentity(m_info.getAndroidId());
					}

					Logger.info("Branch",
							"deep link data: " + referringParams.toString());
					// queueEvent makes the native call run on the GL thread instead of the Branch
					// callback thread.
					m_view.queueEvent(new Runnable() {
						public void run() {
							nativeBranchInitFinished(referringParams
									.toString());
						}
					});

				} else {
					Logger.info("Branch", error.getMessage());
				}
			}
		}, m_activity.getIntent().getData(), m_activity);
	}

	public static void redeemReward(String reward_name, int reward_score) {
		Logger.log("branch", "reward " + reward_name + " " + reward_score
				+ " redeemed");
		Branch.getInstance(m_activity.getApplicationContext()).redeemRewards(reward_name, reward_score);
	}

	public static void updateRewards() {
		Branch.getInstance(m_activity.getApplicationContext()).loadRewards(new Branch.BranchReferralStateChangedListener() {
			@Override
			public void onStateChanged(boolean changed, BranchError error) {
				// Credits are sent only when loading succeeded and the reward state actually
				// changed.
				if (error == null && changed) {
					try {
						Branch branch = Branch.getInstance(m_activity.getApplicationContext());
						// Produces a two-key object, for example {"stardust":5,"hints":2}, with
						// one entry for each bucket's credit count.
						final JSONObject rewards = new JSONObject();
						rewards.put(stardustBucket, branch.getCreditsForBucket(stardustBucket));
						rewards.put(hintsBucket, branch.getCreditsForBucket(hintsBucket));

						m_view.queueEvent(new Runnable() {
							public void run() {
								nativeSetBranchReward(rewards.toString());
							}
						});

						Logger.log("branch", "reward " + rewards.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	public static void trackEvent(String rating) {
		Logger.log("branch", "event " + rating + " tracked");
		Branch.getInstance(m_activity.getApplicationContext()).userCompletedAction(rating);
	}

	@Override
	public void zOnResume() {
		// Rewards are reloaded on every resume; pause and destroy need no Branch work.
		updateRewards();
	}

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnDestroy() {
	}

	private static native void nativeSetBranchReward(String rewards);

	private static native void nativeBranchInitFinished(String json);
}
