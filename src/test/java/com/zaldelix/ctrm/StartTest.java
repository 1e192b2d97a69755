/*
 * Checks that launching from the manifest builds the game's own view and renderer and registers
 * every engine service under its key.
 */
package com.zaldelix.ctrm;

import com.zf.Game;
import com.zf.ZActivities;
import com.zf.ZView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theGameStartsFromTheManifest() {
		CTRMActivity activity = Game.launch();
		assertTrue(activity.view instanceof CTRMView);
		// The view is not placed directly in the content frame: its parent is the content frame's
		// first child.
		assertSame(activity.view.getParent(), ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(Game.renderer() instanceof CTRMRenderer);
		// The renderer is looked up under the plain key "renderer", not under a ZView constant.
		assertSame(Game.renderer(), Game.service("renderer"));
		for (String key : new String[] { ZView.LOADER, ZView.URL_LOADER, ZView.EVENT_DISPATCHER, ZView.KEYBOARD_MANAGER,
				ZView.SOUND_PLAYER, ZView.VIDEO_PLAYER, ZView.ACTIVITIES, ZView.SYSTEM_INFO, ZView.PREFERENCES,
				ZView.SAVE_MANAGER, ZView.ANALYTICS, ZView.FONT_GENERATOR_FACTORY, ZView.REVIEW_REQUEST,
				ZView.PUSH_LOCAL_SCHEDULER, ZView.CLOUD_VIDEO_PLAYER, ZView.REWARDS, ZView.PUSH_MANAGER }) {
			assertNotNull(key, Game.service(key));
		}
		assertTrue(Game.service(ZView.ACTIVITIES) instanceof ZActivities);
	}
}
