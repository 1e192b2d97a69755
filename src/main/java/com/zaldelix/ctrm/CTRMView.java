/*
 * Game view that registers two font style sets, installs a CTRMRenderer bound to the activity and
 * stores it in jniManager under "renderer". It builds a BranchHelper from the system info held in
 * jniManager and adds it to the lifecycle listeners, so resumes reach it. The Branch session
 * itself starts from analyticsStart. The activity passed in must be a CTRMActivity.
 */
package com.zaldelix.ctrm;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.zf.ZSystemInfo;
import com.zf.ZView;

public class CTRMView extends ZView {
	private final String viewName = "CTRMView";
	private final BranchHelper branchHelper;

	public CTRMView(FragmentActivity activity,
			RelativeLayout layoutForGLSurfaceView) {
		super(activity, layoutForGLSurfaceView);
		loadFonts(activity.getAssets());

		// The cast throws ClassCastException if the activity is any other FragmentActivity.
		renderer = new CTRMRenderer((CTRMActivity) activity);
		// The renderer uses the same jniManager that this view fills below.
		renderer.jniManager = jniManager;
		this.setRenderer(renderer);

		jniManager.put("renderer", renderer);

		ZSystemInfo system_info = (ZSystemInfo) jniManager
				.get(SYSTEM_INFO);
		branchHelper = new BranchHelper(activity, this, system_info);
		// Adding the helper to lifecycleListeners is what lets zOnResume trigger updateRewards.
		lifecycleListeners.add(branchHelper);
	}

	@Override
	public void analyticsStart() {
		super.analyticsStart();
		// Branch init runs only after the base analyticsStart() has completed.
		branchHelper.onStart();
	}




	protected void loadFonts(AssetManager assets) {

		// An alpha of 135 out of 255 makes the fill about 53% opaque.
		final int budgetFontColor = Color.argb(135, 28, 2, 0);
		final int budgetFontBorderColor = android.graphics.Color.WHITE;

		// BIG set: three sizes whose char heights run 21, 42 and 65.5. The first float passed to
		// setEffect(color, ...) tracks roughly a tenth of that height (2.1, 4.2, 6.5).
		com.zf.font.FontStyles.Style styleSmall = new com.zf.font.FontStyles.Style();
		styleSmall.reset();
		styleSmall.charHeight = 21.0f;
		styleSmall.charWidth = 9.0F;
		styleSmall.charSpace = 8.0F;

		styleSmall.usesTextureMapping = true;
		styleSmall.mappingOffset1 = -5.0F;
		styleSmall.mappingOffset2 = -12.0F;
		styleSmall.mappingOffset3 = 10.0F;
		// Line height grows with size through this set: 4, 5, then 10.
		styleSmall.lineHeight = 4;
		styleSmall.setEffect(budgetFontColor, 2.1f, 0.45f, 0.5f, 2);
		styleSmall.setBorderColor(budgetFontBorderColor);

		com.zf.font.FontStyles.Style styleLarge = new com.zf.font.FontStyles.Style();
		styleLarge.reset();
		styleLarge.charHeight = 42.0f;
		styleLarge.charWidth = 17.0F;
		styleLarge.charSpace = 17.0F;

		styleLarge.usesTextureMapping = true;
		styleLarge.mappingOffset1 = -2.0F;
		styleLarge.mappingOffset2 = -12.0F;
		styleLarge.mappingOffset3 = 10.0F;
		styleLarge.lineHeight = 5;
		styleLarge.setEffect(budgetFontColor, 4.2f, 0.7f, 1.0f, 4);
		styleLarge.setBorderColor(budgetFontBorderColor);

		com.zf.font.FontStyles.Style styleHuge = new com.zf.font.FontStyles.Style();
		styleHuge.reset();
		styleHuge.charHeight = 65.5f;
		styleHuge.charWidth = 26.F;
		styleHuge.charSpace = 27.0F;

		styleHuge.usesTextureMapping = true;
		styleHuge.mappingOffset1 = -2.0F;
		styleHuge.mappingOffset2 = -12.0F;
		styleHuge.mappingOffset3 = 10.0F;
		styleHuge.lineHeight = 10;
		styleHuge.setEffect(budgetFontColor, 6.5f, 1.05f, 1.4f, 5.6f);
		styleHuge.setBorderColor(budgetFontBorderColor);

		com.zf.font.FontStyles.StyleSet classicStyleBig = new com.zf.font.FontStyles.StyleSet(
				styleSmall, styleLarge, styleHuge);
		com.zf.font.FontStyles.register(com.zf.font.FontStyles.Size.BIG,
				classicStyleBig);

		// These are fresh instances, so no value from the BIG set is shared with or carried into
		// the SMALL set. This set has no setEffect(color, ...) call, only the border color.
		styleSmall = new com.zf.font.FontStyles.Style();
		styleSmall.reset();
		// Each SMALL height is about five sixths of its BIG counterpart: 17.5/21, 35/42 and
		// 54.5/65.5 are all near 0.83.
		styleSmall.charHeight = 17.5f;
		styleSmall.charWidth = 6.5F;
		styleSmall.charSpace = 8.0F;

		styleSmall.usesTextureMapping = true;
		styleSmall.mappingOffset1 = -2.0F;
		styleSmall.mappingOffset2 = -12.0F;
		styleSmall.mappingOffset3 = 10.0F;
		// This set's line heights are 1, 2 and 4, smaller than the BIG set's 4, 5 and 10.
		styleSmall.lineHeight = 1;
		styleSmall.setBorderColor(budgetFontBorderColor);

		styleLarge = new com.zf.font.FontStyles.Style();
		styleLarge.reset();
		styleLarge.charHeight = 35.0f;
		styleLarge.charWidth = 13.0F;
		styleLarge.charSpace = 16.0F;

		styleLarge.usesTextureMapping = true;
		styleLarge.mappingOffset1 = -2.0F;
		styleLarge.mappingOffset2 = -12.0F;
		styleLarge.mappingOffset3 = 10.0F;
		styleLarge.lineHeight = 2;
		styleLarge.setBorderColor(budgetFontBorderColor);

		styleHuge = new com.zf.font.FontStyles.Style();
		styleHuge.reset();
		styleHuge.charHeight = 54.5f;
		styleHuge.charWidth = 20.F;
		styleHuge.charSpace = 25.0F;

		styleHuge.usesTextureMapping = true;
		styleHuge.mappingOffset1 = -2.0F;
		styleHuge.mappingOffset2 = -12.0F;
		styleHuge.mappingOffset3 = 10.0F;
		styleHuge.lineHeight = 4;
		styleHuge.setBorderColor(budgetFontBorderColor);

		com.zf.font.FontStyles.StyleSet classicStyleSmall = new com.zf.font.FontStyles.StyleSet(
				styleSmall, styleLarge, styleHuge);
		com.zf.font.FontStyles.register(com.zf.font.FontStyles.Size.SMALL,
				classicStyleSmall);
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Only delegates to ZView; BranchHelper has no stop step here.
	 */
	@Override
	public void analyticsStop() {
		super.analyticsStop();
	}
}
