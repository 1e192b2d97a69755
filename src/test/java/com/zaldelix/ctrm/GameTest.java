/*
 * Drives the game through the Game helper and checks what the engine was handed: deep links,
 * widget events, Branch sessions and rewards, font registration, the keep-activities warning and
 * video playback. Each test launches a fresh activity. Game.engine drains the recorded engine
 * lines, so each check sees only what happened since the previous one.
 */
package com.zaldelix.ctrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.VideoView;

import com.zaldelix.ctrm.no_connectivity.R;
import com.zf.Game;
import com.zf.ZEventDispatcher;
import com.zf.ZVideoActivity;
import com.zf.ZVideoPlayer;
import com.zf.ZView;
import com.zf.font.FontStyles;

import io.branch.referral.Branch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * This is the engine line a bonus link produces; the tests look it up among the recorded
	 * lines.
	 */
	private static final String BONUS = "CTRMActivity.takeBonus()";

	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** The ctrm://bonus link hands takeBonus on the first frame, once, also after a stop/start; a plain launch none. */
	@Test
	public void bonusLinkIsTakenOnceOnTheNextFrame() {
		// Launch records everything up to the first frame in started, so the bonus must already be
		// there.
		Game.launch(link("ctrm://bonus"));
		assertTrue(Game.started.contains(BONUS));
		Game.frame();
		// The lines were drained at launch, so only this frame's lines are checked here, and the
		// bonus must not be handed a second time.
		assertFalse(Game.engine().contains(BONUS));
		// A full stop and restart must not deliver the bonus again from the activity's unchanged
		// intent.
		Game.controller.pause().stop().restart().start().resume();
		Game.frame();
		assertFalse(Game.engine().contains(BONUS));
		// A fresh plain launch shows that the bonus comes only from the link.
		Game.launch();
		assertFalse(Game.started.contains(BONUS));
	}

	/** The widget's event id reaches the engine at launch and on a new intent; others give 0. */
	@Test
	public void widgetIntentGivesItsEvent() {
		Game.launch(new Intent().putExtra(WidgetIntentInterpreter.EXTRA_EVENT, 7));
		ZEventDispatcher events = (ZEventDispatcher) Game.service(ZView.EVENT_DISPATCHER);
		// 7 was the extra of the launch intent; 9 arrives later through onNewIntent.
		assertEquals(7, events.getNextEvent(true));
		Game.controller.newIntent(new Intent().putExtra(WidgetIntentInterpreter.EXTRA_EVENT, 9));
		assertEquals(9, events.getNextEvent(false));
		// A link has no widget extra, so the interpreter gives 0.
		Game.controller.newIntent(link("ctrm://open"));
		assertEquals(0, events.getNextEvent(true));
	}

	/** Branch's referring parameters reach the engine at start; the identity is the Android id. */
	@Test
	@Config(shadows = BranchService.class)
	public void branchStartPassesLinkParameters() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The id is set before launch so that the identity Branch receives can be compared with
		// it.
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
		BranchService.start();
		Game.launch(link("ctrm://open?ref=abc"));
		// The link's query ref=abc reaches the engine as the JSON object {"ref":"abc"}.
		assertTrue(Game.started.contains("BranchHelper.nativeBranchInitFinished(\"{\"ref\":\"abc\"}\")"));
		assertEquals("a1b2c3", BranchService.identity);
	}

	/** Without the game's Branch key the client refuses the session: the error is logged, the engine is not told. */
	@Test
	public void branchErrorIsOnlyLogged() {
		// This test installs no BranchService shadow, so the real client runs without the game's
		// key.
		Game.launch(link("ctrm://open?ref=abc"));
		assertFalse(Game.started.toString().contains("nativeBranchInitFinished"));
		// The refusal must at least show up in the log under the Branch tag.
		assertFalse(ShadowLog.getLogsForTag("Branch").isEmpty());
	}

	/** Changed credits reach the engine on resume as JSON, and nothing is sent when unchanged. */
	@Test
	@Config(shadows = BranchService.class)
	public void branchRewardsReachTheEngineOnResume() {
		BranchService.start();
		Game.launch();
		// Credits granted after launch are only sent at the next resume.
		BranchService.grantCredits("stardust", 3);
		BranchService.grantCredits("hints", 2);
		Game.controller.pause().resume();
		// This runs what resume posted to the main looper before the engine lines are read.
		Game.idle();
		// The expected JSON lists the buckets in the order they were granted.
		assertTrue(Game.engine().contains("BranchHelper.nativeSetBranchReward(\"{\"stardust\":3,\"hints\":2}\")"));
		// A second resume with unchanged credits must send nothing, and the first report was
		// already drained by the previous read.
		Game.controller.pause().resume();
		Game.idle();
		assertFalse(Game.engine().toString().contains("nativeSetBranchReward"));
	}

	/** redeemReward redeems from the bucket only what it holds; trackEvent reports the completed action. */
	@Test
	@Config(shadows = BranchService.class)
	public void branchRedeemsAndTracks() {
		BranchService.start();
		Game.launch();
		BranchService.grantCredits("hints", 2);
		// Asking 3 from a bucket of 2 redeems nothing and leaves 2; asking for exactly 2 empties
		// it.
		BranchHelper.redeemReward("hints", 3);
		assertEquals(2, Branch.getInstance().getCreditsForBucket("hints"));
		BranchHelper.redeemReward("hints", 2);
		assertEquals(0, Branch.getInstance().getCreditsForBucket("hints"));
		// trackEvent records the action name exactly as it was given.
		BranchHelper.trackEvent("level_won");
		assertEquals(List.of("level_won"), BranchService.actions);
	}

	/** The BIG and SMALL font sets are registered with their own styles. */
	@Test
	public void fontSetsAreRegistered() {
		// The registry is static and outlives earlier tests' launches, so clearing it proves that
		// this launch registers both sets.
		FontStyles.sets.clear();
		Game.launch();
		FontStyles.StyleSet big = FontStyles.sets.get(FontStyles.Size.BIG), small = FontStyles.sets.get(FontStyles.Size.SMALL);
		// These are the expected charHeight values by set and style: row 0 is BIG and row 1 is
		// SMALL; the columns are small, large and huge.
		float[][] heights = { { 21, 42, 65.5f }, { 17.5f, 35, 54.5f } };
		FontStyles.StyleSet[] sets = { big, small };
		for (int s = 0; s < 2; s++) {
			FontStyles.Style[] styles = { sets[s].small, sets[s].large, sets[s].huge };
			for (int i = 0; i < 3; i++) {
				assertEquals(heights[s][i], styles[i].charHeight, 0);
				assertEquals(Color.WHITE, styles[i].borderColor);
				// Only the BIG styles carry a coloured effect; the SMALL ones keep effect colour
				// 0.
				assertEquals(s == 0 ? Color.argb(135, 28, 2, 0) : 0, styles[i].effectColor);
			}
		}
		// The effect sizes are checked only for BIG's huge style, and a delta of 0 demands exact
		// floats.
		assertArrayEquals(new float[] { 6.5f, 1.05f, 1.4f, 5.6f }, big.huge.effectSizes, 0);
	}

	/** The keep-activities warning's title is in the device's language, English otherwise. */
	@Test
	public void keepActivitiesWarningIsLocalized() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Locale old = Locale.getDefault();
		// With always-finish-activities set, launch shows the warning dialog.
		Settings.Global.putInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
		try {
			// Russian and Portuguese get their own titles, and Swedish falls back to English.
			String[][] cases = { { "ru", "Внимание" }, { "pt", "Aviso" }, { "sv", "Warning" } };
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0]));
				Game.launch();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(c[1], shadowOf(dialog).getTitle().toString());
			}
		} finally {
			// The default locale and this setting are shared with later tests, so both are
			// restored even when an assertion fails.
			Locale.setDefault(old);
			Settings.Global.putInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		}
	}

	/** playVideo shows ZVideoActivity with the movie; its end tells the engine. */
	@Test
	public void videoPlaysAndReportsItsEnd() {
		Game.launch();
		final ZVideoPlayer player = (ZVideoPlayer) Game.service(ZView.VIDEO_PLAYER);
		// playVideo is called on the GL thread, as the engine calls it; gl then idles the main
		// looper so the posted launch runs.
		Game.gl(new Runnable() {
			public void run() {
				player.playVideo("intro.mp4", true);
			}
		});
		IntentForResult started = shadowOf(Game.activity).getNextStartedActivityForResult();
		assertEquals(ZVideoActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		assertEquals("intro.mp4", started.intent.getStringExtra("moviePath"));
		assertTrue(started.intent.getBooleanExtra("mute", false));
		Activity video = Robolectric.buildActivity(ZVideoActivity.class, started.intent).setup().get();
		VideoView view = video.findViewById(R.id.video_player);
		// The movie's file name without its extension names the raw resource, so intro.mp4 gives
		// raw/intro.
		assertEquals("android.resource://com.zaldelix.ctrm.no_connectivity/raw/intro", shadowOf(view).getVideoURIString());
		// Simulating the end of playback must finish the video activity.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		// The video activity's result is fed back to the game activity, and that triggers the
		// engine callback.
		shadowOf(Game.activity).receiveResult(started.intent, shadowOf(video).getResultCode(), null);
		assertTrue(Game.engine().contains("ZVideoActivity.nativePlaybackFinished()"));
	}
}
