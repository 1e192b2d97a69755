/*
 * Wraps one already loaded Google Mobile Ads PublisherInterstitialAd and relays its events to the
 * native methods declared here. The constructor attaches an inner AdListener, so opening, clicking
 * and closing the ad reach the base AndroidInterstitial hooks. show checks connectivity and
 * validity, then posts the real show to the looked-up thread object. invalidate lets the owner
 * mark the instance unusable for later shows.
 */
package com.ixvotix.dfp.interstitial;

import android.opengl.GLSurfaceView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.interstitial.AndroidInterstitial;
import com.zf3.core.ZLog;
import com.zf3.core.a;

@SuppressWarnings("unused") // It will be loaded through JNI
public class DfpInterstitial extends AndroidInterstitial {
    protected static final String TAG = "DfpInterstitial";

    protected final ZAdContext m_zadContext;
    protected PublisherInterstitialAd m_dpfInterstitialAd;
    protected DfpInterstitialListenerImpl m_dfpInterstitialAdsListener;
    protected String m_unitID;

    protected boolean m_isValid = true;

    public DfpInterstitial(ZAdContext p_zadContext, PublisherInterstitialAd p_adInstance) {
        super(a.a().a(GLSurfaceView.class));
        m_dpfInterstitialAd = p_adInstance;
        m_dfpInterstitialAdsListener = new DfpInterstitialListenerImpl();
        // This replaces the listener the provider set while loading, so from here on this object
        // receives all of the ad's events.
        m_dpfInterstitialAd.setAdListener(m_dfpInterstitialAdsListener);
        // The unit id is read once here and is only used in log messages.
        m_unitID = m_dpfInterstitialAd.getAdUnitId();

        m_zadContext = p_zadContext;
    }

    // Methods are not placed based on their access modifier.
    // Instead: logically divided into groups

    // Native methods (std. interface) -----------------------------------------

    @Override
    protected native void notifyInterstitialError();

    @Override
    protected native void notifyInterstitialWillBeShown();

    @Override
    protected native void notifyInterstitialWasPressed();

    @Override
    protected native void notifyInterstitialWasClosed(boolean p_wasClosedByAd);

    // Life cycle --------------------------------------------------------------

    @Override
    protected void onInterstitialClosed(boolean p_wasClosedByAd) {
        super.onInterstitialClosed(p_wasClosedByAd);
    }

    /**
     * Returns false without posting anything when offline, invalidated or when the thread lookup
     * is null. Otherwise it returns true as soon as the task is posted; the show itself happens
     * later, and an exception from it is reported through onInterstitialShowError, not through
     * this return value.
     */
    protected boolean show() {
        if (!m_zadContext.hasInternetConnection()) {
            ZLog.d(TAG, "Tried to show interstitial [id=" + m_unitID + "], but there is no internet connection.");
            return false;
        }

        else if (!isValid()) {
            ZLog.d(TAG, "Tried to show interstitial [id=" + m_unitID + "], but it is no longer valid.");
            return false;
        }

        else {
            ZLog.c(TAG, "Showing interstitial [id=" + m_unitID + "]...");

            com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
            if (l_threads == null) {
                ZLog.e(TAG, "Thread manager is unspecified.");
                return false;
            } else {
                l_threads.a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_dpfInterstitialAd.show();
                            // This runs only after show() has returned without throwing, so the
                            // will-show hook follows the SDK call.
                            onInterstitialWillShow();
                        } catch (Exception e) {
                            onInterstitialShowError();
                            e.printStackTrace();
                        }
                    }
                });
            }
            return true;
        }
    }

    // Validity ----------------------------------------------------------------

    public void invalidate() {
        m_isValid = false;
    }

    public boolean isValid() {
        // False once invalidate() has been called or when no ad instance is held; nothing in this
        // class sets m_isValid back to true.
        return m_isValid && m_dpfInterstitialAd != null;
    }

    // Listener interactions ---------------------------------------------------

    private class DfpInterstitialListenerImpl extends AdListener {
        @Override
        public void onAdLoaded() {
            // Intentionally left blank
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Intentionally left blank
        }

        @Override
        public void onAdOpened() {
            ZLog.c(TAG, "Interstitial showed [id=" + m_unitID + "].");
        }

        @Override
        public void onAdLeftApplication() {
            // The SDK's left-application callback is treated as the press signal for this ad.
            ZLog.c(TAG, "Interstitial [id=" + m_unitID + "] has been clicked.");
            onInterstitialPressed();
        }

        @Override
        public void onAdClosed() {
            ZLog.c(TAG, "Interstitial was closed [id=" + m_unitID + "].");
            // Passes true because the close came from the ad's own callback.
            onInterstitialClosed(true);
        }
    }
}
