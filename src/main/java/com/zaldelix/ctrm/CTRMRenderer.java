/*
 * Renderer that, after drawing each frame, asks the activity to queue any pending bonus on the GL
 * thread.
 */
package com.zaldelix.ctrm;

import com.zf.ZRenderer;

import javax.microedition.khronos.opengles.GL10;

public class CTRMRenderer extends ZRenderer {
	CTRMActivity activity;

	public CTRMRenderer(CTRMActivity activity) {
		this.activity = activity;
	}

	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		activity.takeBonusIfPending();
	}// onDrawFrame
}// CTRMRenderer
