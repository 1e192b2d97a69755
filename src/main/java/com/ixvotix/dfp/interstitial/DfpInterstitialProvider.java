/*
 * Requests Ad Manager interstitials one at a time and hands each loaded ad to native code as a new
 * DfpInterstitial. request posts internalRequest to the context's ad thread, which builds a
 * PublisherInterstitialAd with custom targeting and an optional location and posts the load
 * through the looked-up thread object. The inner listener turns the SDK's load callbacks into
 * onInterstitialRequestSucceeded or onInterstitialRequestFailed. Both clear the pending state and
 * post the matching native notify call through the thread object's b method. m_requestIsActive and
 * m_dfpInterstitialAd together mark the single request in flight.
 */
package com.ixvotix.dfp.interstitial;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpUtils;
import com.zf3.core.ZLog;
import com.zf3.core.a;

import java.util.Map;

@SuppressWarnings("unused") // It will be loaded through JNI (and procedurally)
public class DfpInterstitialProvider {
    protected static final String TAG = "DfpInterstitialPrv";

    protected final String m_unitId;

    protected PublisherInterstitialAd m_dfpInterstitialAd = null;

    /**
     * True from the start of internalRequest until success, failure or cancel clears it; a request
     * made while it is true is only logged and dropped.
     */
    protected volatile boolean m_requestIsActive = false;

    protected final ZAdContext m_context;

    // Life cycle --------------------------------------------------------------

    protected DfpInterstitialProvider(ZAdContext p_context, String p_unitId) {
        m_unitId = p_unitId;
        m_context = p_context;
    }

    /**
     * The unit id is chosen once, from isTablet, at creation; the method returns null when no
     * ZAdContext can be looked up, so callers must check the result.
     */
    public static DfpInterstitialProvider create(String p_phoneUnitId, String p_tabletUnitId) {
        ZAdContext l_context = a.a().a(ZAdContext.class);
        return l_context != null
                ? new DfpInterstitialProvider(
                l_context,
                l_context.isTablet()
                        ? p_tabletUnitId
                        : p_phoneUnitId
        ) : null;
    }

    private void internalRequest() {
        if (m_requestIsActive) {
            ZLog.d(TAG, "Tried to request new interstitial [id=" + m_unitId + "], but it already being requested.");
        } else {
            m_requestIsActive = true;
            // A fresh ad object is made for each request, so detaching the listener from an old ad
            // cannot affect the new one.
            m_dfpInterstitialAd = new PublisherInterstitialAd(a.a().c());
            m_dfpInterstitialAd.setAdUnitId(m_unitId);
            m_dfpInterstitialAd.setAdListener(new DfpInterstitialListenerImpl());
            try {
                // Any exception from gathering targeting, reading the location or filling the
                // builder lands in the catch below, which resets the state and reports the request
                // as failed.
                Map<String, String> l_targetParams = m_context.getTargetParametersOnGlThread();
                ZLog.c(TAG, "Requesting new interstitial [id=" + m_unitId + "]:\n----> target params: " + l_targetParams.toString());


                final PublisherAdRequest.Builder l_adReqBuilder = new PublisherAdRequest.Builder();

                // A location is attached only when it is both allowed and known; a null location
                // is skipped rather than sent.
                if (m_context.isLocationAllowed()) {
                    Location l_geo = m_context.getCurrentGeoLocation();
                    if (l_geo != null) {
                        l_adReqBuilder.setLocation(l_geo);
                    }
                }

                // Each map entry becomes one custom targeting pair; for example, an entry level=3
                // adds key "level" with value "3" to the request.
                for (Map.Entry i : l_targetParams.entrySet()) {
                    l_adReqBuilder.addCustomTargeting(
                            (String) i.getKey(),
                            (String) i.getValue()
                    );
                }

                com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
                if (l_threads == null) {
                    ZLog.e(TAG, "Thread manager is not set.");
                    // Without a thread object the load is never posted, so the request is failed
                    // right away instead of staying active forever.
                    onInterstitialRequestFailed();
                } else {
                    final PublisherInterstitialAd l_ad = m_dfpInterstitialAd;
                    l_threads.a(new Runnable() {
                        @Override
                        public void run() {
                            // The builder and this request's ad are final so the posted task can
                            // build the request and load that ad when it runs, even after a cancel
                            // or a new request has replaced the field.
                            l_ad.loadAd(l_adReqBuilder.build());
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                onInterstitialRequestFailed();
            }
        }
    }

    /**
     * With no request pending, this detaches the listener from any ad still held and clears the
     * fields, with no native notification.
     */
    public void cancel() {
        if (m_requestIsActive) {
            // The pending request can't be aborted: drop its listener so the
            // response is ignored, and report the request as failed.
            onInterstitialRequestFailed();
        } else {
            destroyAndCleanUp();
        }
    }

    /**
     * Resets the in-flight state without touching the ad's listener; on success the ad has already
     * passed to a DfpInterstitial that has set its own listener.
     */
    protected void cleanUp() {
        m_requestIsActive = false;
        m_dfpInterstitialAd = null;
    }

    /**
     * Detaching the listener first means any later SDK callback on the dropped ad no longer
     * reaches this provider.
     */
    protected void destroyAndCleanUp() {
        if (m_dfpInterstitialAd != null) {
            m_dfpInterstitialAd.setAdListener(null);
        }
        cleanUp();
    }

    // Public interface methods-------------------------------------------------

    public void request() {
        // Returns at once; the duplicate check and the request itself run later on the ad thread.
        m_context.runOnAdThread(new Runnable() {
            @Override
            public void run() {
                internalRequest();
            }
        });
    }

    // Native methods (std. interface) -----------------------------------------

    protected native void notifyInterstitialRequestSucceeded(DfpInterstitial p_dfpInterstitial);

    protected native void notifyInterstitialRequestFailed();

    // Listener interactions ---------------------------------------------------

    protected void onInterstitialRequestSucceeded() {
        if (!m_requestIsActive || m_dfpInterstitialAd == null) {
            // A response arrived for a request that is no longer pending
            ZLog.c(TAG, "Received successful response from DFP, but wasn't waiting for it.");
        } else {
            // The wrapper is built before cleanUp nulls the field, and its constructor moves the
            // ad's listener to itself, so this provider hears nothing more from that ad.
            final DfpInterstitial newInterstitial = new DfpInterstitial(m_context, m_dfpInterstitialAd);
            cleanUp();

            com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
            if (l_threads == null) {
                // In this branch the loaded ad is dropped, and native code gets neither a success
                // nor a failure notification.
                ZLog.e(TAG, "Thread manager is not set.");
            } else {
                l_threads.b(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyInterstitialRequestSucceeded(newInterstitial);
                        } catch (Exception e) {
                            // Report a failure if delivering the result throws
                            e.printStackTrace();
                            notifyInterstitialRequestFailed();
                        }
                    }
                });
            }
        }
    }

    protected void onInterstitialRequestFailed() {
        // Runs on the caller's thread, including the SDK listener's thread, and clears state
        // before notifying; each call posts its own native failure notification.
        destroyAndCleanUp();

        com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
        if (l_threads == null) {
            ZLog.e(TAG, "Thread manager is not set.");
        } else {
            l_threads.b(new Runnable() {
                @Override
                public void run() {
                    notifyInterstitialRequestFailed();
                }
            });
        }
    }

    private class DfpInterstitialListenerImpl extends AdListener {
        /**
         * Only the load outcome matters here, because open, click and close events go to
         * DfpInterstitial once the ad has been handed over.
         */
        @Override
        public void onAdClosed() {
            // Intentionally left blank
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            ZLog.c(TAG, "Failed to receive an interstitial [id=" + m_unitId + "]:");
            ZLog.c(TAG, "----> errorCode:   " + errorCode);
            // The readable reason is used only in this log; native code receives no error code.
            ZLog.c(TAG, "----> errorReason: " + DfpUtils.errorReasonText(errorCode));
            onInterstitialRequestFailed();
        }

        @Override
        public void onAdLeftApplication() {
            // Intentionally left blank
        }

        @Override
        public void onAdOpened() {
            // Intentionally left blank
        }

        @Override
        public void onAdLoaded() {
            ZLog.c(TAG, "Interstitial has been fetched successfully [id=" + m_unitId + "]:");
            onInterstitialRequestSucceeded();
        }
    }
}
