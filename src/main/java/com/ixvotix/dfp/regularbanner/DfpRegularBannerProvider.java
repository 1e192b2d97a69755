/*
 * Loads one DFP banner for a unit ID chosen by device type and reports the outcome to native code.
 * create returns null when no ZAdContext is available. request posts internalRequest to the ad
 * thread. internalRequest builds the request with optional location and custom targeting, creates
 * a view sized by getBannerSize and loads it on the UI thread with this provider as listener. On
 * load, the view is wrapped in a DfpRegularBanner and passed to nativeOnSuccess. On failure or
 * cancel, the view is destroyed and nativeOnFailed gets a code and a reason. m_requestIsActive
 * blocks overlapping requests, and a callback that arrives while it is false only clears state.
 */
package com.ixvotix.dfp.regularbanner;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpUtils;
import com.zf3.core.ZLog;
import com.zf3.core.a;

import java.util.Map;

public class DfpRegularBannerProvider extends AdListener {

    private static final String TAG = "DfpBannerPrv(Java)";

    /**
     * Code for failures that do not come from the SDK, namely a user cancel and a failure to build
     * the banner object.
     */
    private static final int CUSTOM_ERROR_CODE = -1;

    private final ZAdContext m_context;
    private String m_unitID;
    /**
     * Set by internalRequest on the ad thread and read and cleared from SDK callbacks and posted
     * Runnables.
     */
    private volatile boolean m_requestIsActive = false;
    /**
     * View of the current request, or null when there is none. On success cleanUp drops this
     * reference without destroying the view, because the view now belongs to the DfpRegularBanner.
     */
    private PublisherAdView m_view;

    private DfpRegularBannerProvider(ZAdContext context, String unitID) {
        m_context = context;

        m_unitID = unitID;
    }

    /**
     * The listener is detached before the view is destroyed, so this provider no longer receives
     * that view's callbacks.
     */
    private void destroyAndCleanUp() {
        if (m_view != null) {
            m_view.setAdListener(null);
            m_view.destroy();
        }

        cleanUp();
    }

    public static DfpRegularBannerProvider create(String phone, String tablet) {
        ZAdContext context = a.a().a(ZAdContext.class);

        DfpRegularBannerProvider response = null;

        // When the context is missing the method returns null, so callers must check the result
        // before calling request.
        if (context != null) {
            // Select banner
            final String unitID = ((!context.isTablet())
                    ? phone
                    : tablet);

            // Create object
            response = new DfpRegularBannerProvider(context, unitID);
        }

        return response;
    }

    /**
     * Resets state without destroying the view. It is used on success, where the banner keeps the
     * view, and for stale callbacks.
     */
    private void cleanUp() {
        m_requestIsActive = false;
        m_view = null;
    }

    private AdSize getBannerSize() {
        final int screenWidth = m_context.getScreenWidthInDip();

        // A tablet 800dp wide gets LEADERBOARD. A tablet 600dp wide gets FULL_BANNER. A phone
        // always gets BANNER, whatever its width.
        return ((m_context.isTablet())
                ? ((screenWidth >= 728)
                        ? AdSize.LEADERBOARD
                        : AdSize.FULL_BANNER)
                : AdSize.BANNER);
    }

    @Override
    public void onAdLoaded() {
        ZLog.c(TAG, "request succeeded");

        if (m_requestIsActive) {
            onRequestSucceeded();
        } else {
            cleanUp();
        }
    }

    /**
     * The view is destroyed right away. nativeOnFailed is posted only if a thread manager exists;
     * otherwise the failure is only logged and native code is never told.
     */
    private void onRequestFailed(final int errorCode, final String errorReason) {
        // Kill all resources as soon as possible.
        destroyAndCleanUp();

        // Call native method
        final com.zf3.threads.a tm = a.a().a(com.zf3.threads.a.class);

        if (tm == null) {
            ZLog.e(TAG, "Thread manager is no set.");
        } else {
            tm.b(new Runnable() {

                @Override
                public void run() {
                    nativeOnFailed(errorCode, errorReason);
                }
            });
        }
    }

    private void onRequestSucceeded() {
        // A null view means the request was already cancelled or cleaned up, so nothing is
        // reported.
        if (m_view != null) {
            final com.zf3.threads.a tm = a.a().a(com.zf3.threads.a.class);

            if (tm == null) {
                ZLog.e(TAG, "Thread manager is no set.");
            } else {
                tm.b(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // m_view is read when the Runnable runs. If the constructor throws,
                            // cleanUp has not run yet, so onRequestFailed still finds the view and
                            // destroys it.
                            final DfpRegularBanner object = new DfpRegularBanner(m_context, m_view);

                            // Runs only after the banner is built, so ownership of the view passes
                            // to the banner before native code sees it.
                            cleanUp();

                            nativeOnSuccess(object);
                        } catch (Exception e) {
                            onRequestFailed(CUSTOM_ERROR_CODE, "Cannot create ad object.");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        ZLog.c(TAG, "Failed to receive a banner [id=" + m_unitID + "]:");
        ZLog.c(TAG, "----> errorCode:    " + errorCode);
        ZLog.c(TAG, "----> errorReason:  " + DfpUtils.errorReasonText(errorCode));

        if (m_requestIsActive) {
            onRequestFailed(errorCode, DfpUtils.errorReasonText(errorCode));
        } else {
            cleanUp();
        }
    }

    /**
     * Once the view is handed over, DfpRegularBanner installs its own listener to report clicks,
     * so these callbacks stay empty here.
     */
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdOpened() {
    }

    native void nativeOnSuccess(DfpRegularBanner banner);
    native void nativeOnFailed(int errorCode, String errorReason);

    /**
     * While a request is active, a cancel is reported to native code as failure code -1. Otherwise
     * any leftover view is only destroyed, without a callback.
     */
    public void cancel() {
        if (m_requestIsActive) {
            // Call listener
            onRequestFailed(CUSTOM_ERROR_CODE, "Request cancelled by user");
        } else {
            destroyAndCleanUp();
        }
    }

    public void internalRequest() {
        // A second call while a request is active is ignored, so the provider runs at most one
        // load at a time.
        if (!m_requestIsActive) {
            m_requestIsActive = true;

            ZLog.c(TAG, "make request");
            final PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
            // Location is added only when it is allowed and the context returns a non-null fix.
            if (m_context.isLocationAllowed()) {
                Location location = m_context.getCurrentGeoLocation();
                if (location!=null)
                    adRequestBuilder.setLocation(location);
            }

            // Each target parameter becomes one custom-targeting key and value; an empty map adds
            // none.
            for (Map.Entry<String, String> entry: m_context.getTargetParametersOnGlThread().entrySet()) {
                adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
            }

            m_view = new PublisherAdView(a.a().c());
            m_view.setAdSizes(getBannerSize());
            m_view.setAdUnitId(m_unitID);

            // The view is built on the calling thread, but the listener and loadAd run on the UI
            // thread, and only while this request's view is still the current one: a cancel
            // before then has destroyed it.
            final PublisherAdView view = m_view;
            a.a().c().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != m_view) {
                        return;
                    }
                    view.setAdListener(DfpRegularBannerProvider.this);
                    view.loadAd(adRequestBuilder.build());
                }
            });
        }
    }

    /**
     * internalRequest runs on the ad thread through this method, so its check-and-set of
     * m_requestIsActive happens there.
     */
    public void request() {
        m_context.runOnAdThread(new Runnable() {

            @Override
            public void run() {
                internalRequest();
            }
        });
    }
}
