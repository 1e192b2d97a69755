/*
 * Wraps an already loaded PublisherAdView as a regular banner and reports each ad-opened event to
 * the base class as a click. Showing and hiding pass the current view to the base class.
 * Destroying removes and destroys the view on the UI thread and then sets the field to null, so
 * later pause, resume or destroy calls skip the view. Handlers for game-activity destroy, pause
 * and resume events forward those events to the destroy path and to the view.
 */
package com.ixvotix.dfp.regularbanner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.regularbanner.AndroidRegularBanner;
import com.zf3.core.ZLog;
import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

public class DfpRegularBanner extends AndroidRegularBanner {

    private static final String TAG = "DfpBanner(Java)";

    /**
     * Set once in the constructor and cleared only on the UI thread by destroyBanner, so every
     * later access checks for null.
     */
    private PublisherAdView m_view;

    /**
     * Counts the opening of the ad as a click and forwards it through the base class onClick.
     */
    private class DfpAdListener extends AdListener {

        @Override
        public void onAdOpened() {
            ZLog.c(TAG, "Click!");

            onClick();
        }
    }

    public DfpRegularBanner(ZAdContext context, PublisherAdView view) {
        super(context);

        view.setLayoutParams(getLayoutParams());

        m_view = view;

        a.a().b().a(this);

        // The listener is attached later on the UI thread, so an ad opened before this Runnable
        // runs is not reported.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_view.setAdListener(new DfpAdListener());
            }
        });
    }

    @Override
    public void destroyBanner() {
        ZLog.c(TAG, "destroy");

        super.destroyBanner();

        a.a().b().b(this);

        // Because of the null check, a second destroyBanner, for example from onDestroy after an
        // explicit destroy, leaves the already removed view alone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_view != null) {
                    removeView(m_view);
                    m_view.destroy();
                    m_view = null;
                }
            }
        });
    }

    @Subscribe
    public void onDestroy(GameActivityOnDestroyCalled event) {
        destroyBanner();
    }

    public void hideBanner() {
        ZLog.c(TAG, "hide");

        super.hideBanner(m_view);
    }

    @Override
    protected native void nativeOnClick();

    public void showBanner() {
        ZLog.c(TAG, "show");

        super.showBanner(m_view);
    }

    @Subscribe
    public void onResume(GameActivityOnResumeCalled event) {
        // The view is null once destroyBanner's Runnable has run, and then pause and resume do
        // nothing.
        if (m_view != null) {
            m_view.resume();
        }
    }

    @Subscribe
    public void onPause(GameActivityOnPauseCalled event) {
        if (m_view != null) {
            m_view.pause();
        }
    }
}
