package com.zaldelix.ctrm;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.zf.ZSystemInfo;
import com.zf.ZView;

/**
 * Game view: it loads the font styles, installs the CTRMRenderer and owns the BranchHelper.
 */
public class CTRMView extends ZView {
	private final String viewName = "CTRMView";
	private final BranchHelper branchHelper;

	public CTRMView(FragmentActivity activity,
			RelativeLayout layoutForGLSurfaceView) {
		super(activity, layoutForGLSurfaceView);
		// Fonts are registered before the renderer is created and set.
		loadFonts(activity.getAssets());

		// The cast requires this view to be created by a CTRMActivity; any other FragmentActivity
		// throws ClassCastException.
		renderer = new CTRMRenderer((CTRMActivity) activity);
		renderer.jniManager = jniManager;
		this.setRenderer(renderer);

		jniManager.put("renderer", renderer);

		ZSystemInfo system_info = (ZSystemInfo) jniManager
				.get(SYSTEM_INFO);
		branchHelper = new BranchHelper(activity, this, system_info);
		lifecycleListeners.add(branchHelper);
	}

	@Override
	public void analyticsStart() {
		super.analyticsStart();
		// Branch init runs only after the base analyticsStart() has completed.
		branchHelper.onStart();
	}




	protected void loadFonts(AssetManager assets) {

		// Alpha 135 of 255 is about 53 percent opacity.
		final int budgetFontColor = Color.argb(135, 28, 2, 0);
		final int budgetFontBorderColor = android.graphics.Color.WHITE;

		// BIG set: three sizes whose char heights run 21, 42 and 65.5. The first float passed to
		// a(color, ...) tracks roughly a tenth of that height (2.1, 4.2, 6.5).
		com.zf.font.a.c styleSmall = new com.zf.font.a.c();
		styleSmall.a();
		styleSmall.d = 21.0f; // char height
		styleSmall.e = 9.0F; // char width
		styleSmall.f = 8.0F; // char space

		styleSmall.h = true; // uses texture mapping
		styleSmall.i = -5.0F; // mapping offset
		styleSmall.j = -12.0F; // mapping offset
		styleSmall.k = 10.0F; // mapping offset
		styleSmall.g = 4; // line h
		styleSmall.a(budgetFontColor, 2.1f, 0.45f, 0.5f, 2);
		styleSmall.a(budgetFontBorderColor);

		com.zf.font.a.c styleLarge = new com.zf.font.a.c();
		styleLarge.a();
		styleLarge.d = 42.0f; // char height
		styleLarge.e = 17.0F; // char width
		styleLarge.f = 17.0F; // char space

		styleLarge.h = true; // uses texture mapping
		styleLarge.i = -2.0F; // mapping offset
		styleLarge.j = -12.0F; // mapping offset
		styleLarge.k = 10.0F; // mapping offset
		styleLarge.g = 5; // line h
		styleLarge.a(budgetFontColor, 4.2f, 0.7f, 1.0f, 4);
		styleLarge.a(budgetFontBorderColor);

		com.zf.font.a.c styleHuge = new com.zf.font.a.c();
		styleHuge.a();
		styleHuge.d = 65.5f; // char height
		styleHuge.e = 26.F; // char width
		styleHuge.f = 27.0F; // char space

		styleHuge.h = true; // uses texture mapping
		styleHuge.i = -2.0F; // mapping offset
		styleHuge.j = -12.0F; // mapping offset
		styleHuge.k = 10.0F; // mapping offset
		styleHuge.g = 10; // line h
		styleHuge.a(budgetFontColor, 6.5f, 1.05f, 1.4f, 5.6f);
		styleHuge.a(budgetFontBorderColor);

		// Registered under BIG. The SMALL registration below does not replace it.
		com.zf.font.a.b classicStyleBig = new com.zf.font.a.b(
				styleSmall, styleLarge, styleHuge);
		com.zf.font.a.a(com.zf.font.a.a_2.BIG,
				classicStyleBig);

		// These are fresh instances, so no value from the BIG set is shared with or carried into
		// the SMALL set. This set has no a(color, ...) call, only the border color.
		styleSmall = new com.zf.font.a.c();
		styleSmall.a();
		styleSmall.d = 17.5f; // char height
		styleSmall.e = 6.5F; // char width
		styleSmall.f = 8.0F; // char space

		styleSmall.h = true; // uses texture mapping
		styleSmall.i = -2.0F; // mapping offset
		styleSmall.j = -12.0F; // mapping offset
		styleSmall.k = 10.0F; // mapping offset
		styleSmall.g = 1; // line h
		styleSmall.a(budgetFontBorderColor);

		styleLarge = new com.zf.font.a.c();
		styleLarge.a();
		styleLarge.d = 35.0f; // char height
		styleLarge.e = 13.0F; // char width
		styleLarge.f = 16.0F; // char space

		styleLarge.h = true; // uses texture mapping
		styleLarge.i = -2.0F; // mapping offset
		styleLarge.j = -12.0F; // mapping offset
		styleLarge.k = 10.0F; // mapping offset
		styleLarge.g = 2; // line h
		styleLarge.a(budgetFontBorderColor);

		styleHuge = new com.zf.font.a.c();
		styleHuge.a();
		styleHuge.d = 54.5f; // char height
		styleHuge.e = 20.F; // char width
		styleHuge.f = 25.0F; // char space

		styleHuge.h = true; // uses texture mapping
		styleHuge.i = -2.0F; // mapping offset
		styleHuge.j = -12.0F; // mapping offset
		styleHuge.k = 10.0F; // mapping offset
		styleHuge.g = 4; // line h
		styleHuge.a(budgetFontBorderColor);

		// SMALL set: char heights 17.5, 35 and 54.5, with smaller widths and line values than the
		// BIG set.
		com.zf.font.a.b classicStyleSmall = new com.zf.font.a.b(
				styleSmall, styleLarge, styleHuge);
		com.zf.font.a.a(com.zf.font.a.a_2.SMALL,
				classicStyleSmall);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void analyticsStop() {
		super.analyticsStop();
	}
}
