/*
 * Activity that installs a WidgetIntentInterpreter, creates the CTRMView, asks for the
 * storage-write permission and turns a deep link with host "bonus" into a pending bonus. onStart
 * sets the flag and clears the intent's data so that the link is counted only once. The renderer
 * calls takeBonusIfPending after each frame, and that method queues the native takeBonus on the GL
 * thread. onNewIntent stores the incoming intent so the next onStart checks it.
 */
package com.zaldelix.ctrm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

import com.zf.ZActivity;
import com.zf.ZView;

public class CTRMActivity extends ZActivity {
	private native void takeBonus();

	private boolean bonusPending = false;

	@Override
	protected void clearIntentInterpreter() {
		// The old interpreter is cleared first, and then one new instance is shared by the view
		// and the activity.
		setIntentInterpreter(null);
		WidgetIntentInterpreter intentInterpreter = new WidgetIntentInterpreter();
		view.setIntentInterpreter(intentInterpreter);
		setIntentInterpreter(intentInterpreter);
	}

	@Override
	protected ZView createView(RelativeLayout layoutForGLSurfacView) {
		CTRMView view = new CTRMView(this, layoutForGLSurfacView);

	    // Both branches make the same request with code 23: one when a rationale should be shown,
	    // the other when the permission is not yet granted. The view is returned without waiting
	    // for the answer.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                23);
	    } else {
	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                != PackageManager.PERMISSION_GRANTED) {
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    23);
	        }
	    }

		return view;
	}

	/**
	 * The flag is cleared before queueing, so each pending bonus is taken once. takeBonus runs on
	 * the GL thread through view.queueEvent.
	 */
	public void takeBonusIfPending() {
		if (bonusPending) {
			bonusPending = false;
			view.queueEvent(new Runnable() {
				public void run() {
					takeBonus();
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent in onStart would still return the intent that first launched the
		// activity.
		this.setIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = getIntent();
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				String host = data.getHost();
				// The comparison is exact and case-sensitive, so a URI with host "bonus" sets the
				// flag and one with host "Bonus" does not.
				if (host != null && host.equals("bonus")) {
					bonusPending = true;
					intent.setData(null);
				}
			}
		}

	}// onStart

}// CTRMActivity
