/*
 * Exercises ZActivities, the engine's gateway to dialogs and outside activities, in a launched
 * game. Popup methods go through Game.gl because the engine calls them from its GL thread. The
 * dialogs then appear on the main looper, and button presses report back as engine lines read with
 * Game.engine.
 */
package com.zf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;

import com.zaldelix.ctrm.no_connectivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	/**
	 * Each test needs a freshly launched game, so the service is fetched from that launch's
	 * registry.
	 */
	private static ZActivities popups() {
		Game.launch();
		return (ZActivities) Game.service(ZView.ACTIVITIES);
	}

	/**
	 * Idling after the click runs whatever the button listener posted before the caller checks the
	 * results.
	 */
	private static AlertDialog click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		Game.idle();
		return d;
	}

	/** Popups: OK/Cancel and the one-button popup report to the engine. */
	@Test
	public void popupsReportTheirButtons() {
		ZActivities a = popups();
		Game.gl(() -> a.showOKCancelPopup("T", "M", "Yes", "No"));
		assertEquals("M", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The positive button dismisses the popup and reports true.
		assertFalse(click(AlertDialog.BUTTON_POSITIVE).isShowing());
		Game.gl(() -> a.showOKCancelPopup("T", "M", "Yes", "No"));
		click(AlertDialog.BUTTON_NEGATIVE);
		Game.gl(() -> a.showPopup("T", "M"));
		// The one-button popup reports through the same OK/Cancel callback: its button counts as
		// true and back counts as false.
		click(AlertDialog.BUTTON_NEUTRAL);
		Game.gl(() -> a.showPopup("T", "M"));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Game.idle();
		// Launch already drained its own lines, so the list holds only the four reports, in the
		// order the popups closed.
		assertEquals(Arrays.asList("ZActivities.systemOKCancelPopupFinished(true)", "ZActivities.systemOKCancelPopupFinished(false)",
				"ZActivities.systemOKCancelPopupFinished(true)", "ZActivities.systemOKCancelPopupFinished(false)"), Game.engine());
	}

	/** Popups: text input asks the engine per edit; OK, Cancel and back; phone and e-mail types. */
	@Test
	public void textPopupAsksTheEngine() {
		ZActivities a = popups();
		String[] ends = { "systemTextPopupFinished(\"hi\")", "systemTextPopupCancelled()", "systemPopupCanceled()" };
		for (int i = 0; i < 3; i++) {
			// Each round opens a new popup, and i chooses how it ends: 0 is OK, 1 is Cancel, 2 is
			// back.
			Game.gl(() -> a.showTextInputPopup("T", "hint", "M", ZActivities.POPUP_NORMAL, "OK", "Cancel"));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			EditText e = (EditText) shadowOf(d).getView();
			assertEquals("hint", e.getHint().toString());
			// Replacing the empty text with "hi" is one edit, so the engine is asked once, with
			// the old and the new text.
			e.setText("hi");
			// This read drains the buffer, so the check after closing sees only the ending line.
			assertEquals(Collections.singletonList("ZActivities.nativeShouldChangeText(\"\", \"hi\", 0, 0)"), Game.engine());
			if (i == 2) {
				// Back gives its own callback, distinct from the Cancel button's.
				d.onBackPressed();
				Game.idle();
			} else {
				click(i == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			}
			assertFalse(d.isShowing());
			assertEquals(Collections.singletonList("ZActivities." + ends[i]), Game.engine());
		}
		// Called directly with a null hint, message and button labels; only the input type is
		// checked.
		a.showTextInputPopup("T", null, null, ZActivities.POPUP_PHONE_INPUT, null, null);
		EditText e = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Masking with the class bits ignores any flags added to the type.
		assertEquals(InputType.TYPE_CLASS_PHONE, e.getInputType() & InputType.TYPE_MASK_CLASS);
		a.showTextInputPopup("T", null, null, ZActivities.POPUP_EMAIL_INPUT, null, null);
		e = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Email input must be the text class with the email address variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, e.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
	}

	/** Popups: the assert dialog, and hideAllPopups dismissing the game's popups. */
	@Test
	public void hideAllPopupsDismissesThePopups() {
		ZActivities a = popups();
		Game.gl(() -> a.showAssert("bad"));
		AlertDialog assertion = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Assertion Failed!", shadowOf(assertion).getTitle().toString());
		assertEquals("bad", shadowOf(assertion).getMessage().toString());
		Game.gl(() -> a.showOKCancelPopup("T", "M", "Yes", "No"));
		Game.gl(() -> a.showPopup("T", "M"));
		// The assertion, OK/Cancel and one-button dialogs are all showing before the hide.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		// hideAllPopups must leave the assertion dialog showing and dismiss the other two.
		Game.gl(a::hideAllPopups);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertEquals(d == assertion, d.isShowing());
		}
		// Dismissing popups this way reports nothing to the engine.
		assertTrue(Game.engine().isEmpty());
	}

	/** Leaving the game: URLs, mail, share, vibrator, another activity, exit. */
	@Test
	public void openUrlStartsWhatCanOpenIt() {
		ZActivities a = popups();
		// Drops the activities started during launch, so the queue holds only this test's.
		shadowOf(Game.activity).clearNextStartedActivities();
		ShadowPackageManager pm = shadowOf(Game.activity.getPackageManager());
		// A single made-up component answers VIEW for https and for the custom scheme, as well as
		// the custom action, so it is the only thing that can resolve those intents.
		ComponentName browser = new ComponentName("some.browser", "some.browser.Main");
		pm.addActivityIfNotPresent(browser);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addCategory(Intent.CATEGORY_BROWSABLE);
		f.addDataScheme("https");
		f.addDataScheme("viber");
		pm.addIntentFilterForActivity(browser, f);
		f = new IntentFilter("some.ACTION");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(browser, f);

		// Plain https links open as VIEW intents that carry the exact URI.
		for (String url : new String[] { "https://www.facebook.com/12345", "https://www.youtube.com/watch?v=abcdefghijk",
				"https://example.com/x" }) {
			a.openUrl(url);
			Intent i = shadowOf(Game.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(Uri.parse(url), i.getData());
		}
		// A custom-scheme link is sent as browsable and starts a new task, with no other flags
		// set.
		a.openUrl("viber://forward?text=hi");
		Intent i = shadowOf(Game.activity).getNextStartedActivity();
		assertEquals("viber://forward?text=hi", i.getDataString());
		assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
		a.openUrl("intent://some.ACTION?a=1&b=2");
		i = shadowOf(Game.activity).getNextStartedActivity();
		assertEquals("some.ACTION", i.getAction());
		assertEquals("1", i.getStringExtra("a"));
		assertEquals("2", i.getStringExtra("b"));
		// No activity handles this scheme, so openUrl starts nothing and must not throw.
		a.openUrl("nothing://opens");
		assertNull(shadowOf(Game.activity).getNextStartedActivity());

		// Asset files open inside the game's own WebViewActivity rather than in an outside app.
		a.openUrl("file:///android_asset/x.html");
		i = shadowOf(Game.activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		WebView web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get().findViewById(R.id.web_view);
		assertEquals("file:///android_asset/x.html", shadowOf(web).getLastLoadedUrl());

		// The mail composer goes through a chooser that wraps a SENDTO mailto intent carrying the
		// subject.
		a.openMailComposer("me@x.org", "Hi");
		i = shadowOf(Game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, in.getAction());
		assertEquals("mailto", in.getScheme());
		assertEquals("me@x.org", in.getData().getSchemeSpecificPart());
		assertEquals("Hi", in.getStringExtra(Intent.EXTRA_SUBJECT));
		// Sharing also uses a chooser, titled with the first argument, around a plain-text SEND
		// intent.
		a.share("Share", "Sub", "Body");
		i = shadowOf(Game.activity).getNextStartedActivity();
		assertEquals("Share", i.getStringExtra(Intent.EXTRA_TITLE));
		in = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, in.getAction());
		assertEquals("text/plain", in.getType());
		assertEquals("Sub", in.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", in.getStringExtra(Intent.EXTRA_TEXT));

		Vibrator v = (Vibrator) Game.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The shadow vibrator shows that enabling starts vibration and disabling stops it.
		a.enableVibrator();
		assertTrue(shadowOf(v).isVibrating());
		a.disableVibrator();
		assertFalse(shadowOf(v).isVibrating());

		// start is called on the GL thread and launches the activity class it is given.
		Game.gl(() -> a.start(ZActivities.VIDEO_ACTIVITY));
		assertEquals(ZVideoActivity.class.getName(), shadowOf(Game.activity).getNextStartedActivity().getComponent().getClassName());
		// exit finishes the game activity.
		a.exit();
		assertTrue(Game.activity.isFinishing());
	}
}
