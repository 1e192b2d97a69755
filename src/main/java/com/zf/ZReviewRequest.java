/*
 * Keeps the activity and view that a review request needs, both handed in once at construction.
 */
package com.zf;

import android.app.Activity;

/**
 * The engine's review request service, registered under ZView.REVIEW_REQUEST.
 */
public class ZReviewRequest {
	protected Activity activity;
	protected ZView view;

	public ZReviewRequest(Activity activity, ZView view) {
		this.activity = activity;
		this.view = view;
	}
}
