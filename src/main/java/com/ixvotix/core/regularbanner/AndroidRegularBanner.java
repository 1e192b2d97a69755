/*
 * Base for a banner ad that a subclass places in a shared RelativeLayout. showBanner and
 * hideBanner flip a volatile shown flag on the calling thread, then post the actual add or remove
 * of the view through runOnUiThread. The container and the thread object are looked up by class on
 * every call, so when a lookup returns null the step is skipped and only an error is logged.
 * Clicks flow the other way, through runOnGlThread to the subclass's nativeOnClick.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.a;

@SuppressWarnings("unused") // It will be loaded through JNI
public abstract class AndroidRegularBanner {
    /**
     * Set before the add or remove task is posted, so a second show (or hide) in a row returns
     * without posting anything; it records the last request, not whether the view is actually
     * attached.
     */
    private volatile boolean m_adIsShown = false;

    protected final ZAdContext m_context;

    public AndroidRegularBanner(ZAdContext p_context) {
        m_context = p_context;
    }

    // Methods which depend on platform ----------------------------------------

    protected abstract void nativeOnClick();

    // Methods which depend on application -------------------------------------

    protected void addView(View p_view) {
        // When this lookup returns null the view is not added and the failure is only logged, so
        // callers get no signal back.
        RelativeLayout l_container = a.a().a(RelativeLayout.class);
        if (l_container == null) {
            ZLog.e("Ads", "Layout is not set.");
        } else {
            l_container.addView(p_view);
        }
    }

    protected void removeView(View p_view) {
        RelativeLayout l_container = a.a().a(RelativeLayout.class);
        if (l_container == null) {
            ZLog.e("Ads", "Layout is not set.");
        } else {
            l_container.removeView(p_view);
        }
    }

    protected void runOnUiThread(Runnable p_runnable) {
        com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
        if (l_threads == null) {
            ZLog.e("Ads", "Thread manager is not set.");
        } else {
            l_threads.a(p_runnable);
        }
    }

    protected void runOnGlThread(Runnable p_runnable) {
        com.zf3.threads.a l_threads = a.a().a(com.zf3.threads.a.class);
        if (l_threads == null) {
            ZLog.e("Ads", "Thread manager is not set.");
        } else {
            l_threads.b(p_runnable);
        }
    }

    protected Activity getMainActivity() {
        return a.a().c();
    }

    protected RelativeLayout.LayoutParams getLayoutParams() {
        RelativeLayout.LayoutParams l_params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Gives a wrap-content banner centred along the bottom edge; alignWithParent makes
        // RelativeLayout fall back to the parent when an anchor view is gone.
        l_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        l_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        l_params.alignWithParent = true;
        return l_params;
    }

    // Life cycle --------------------------------------------------------------

    protected void showBanner(final View p_adView) {
        showBanner(p_adView, null);
    }

    protected void showBanner(final View p_adView, final Runnable p_extraAction) {
        // In case if two requests came really fast
        // (this should never happen, but...)
        if (!m_adIsShown) {
            m_adIsShown = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null view still leaves the flag set to true, so a later hideBanner call
                    // will post a remove task.
                    if (p_adView != null) {
                        addView(p_adView);
                        // The extra action runs only after the view has been added, on the same
                        // posted task.
                        if (p_extraAction != null) { p_extraAction.run(); }
                    }
                }
            });
        }
    }

    protected void hideBanner(final View p_adView) {
        if (m_adIsShown) {
            m_adIsShown = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (p_adView != null) {
                        removeView(p_adView);
                    }
                }
            });
        }
    }

    /**
     * Only resets the flag and leaves any attached view in place; the next showBanner call will
     * post another add.
     */
    protected void destroyBanner() {
        m_adIsShown = false;
    }

    // Listener interactions ---------------------------------------------------

    protected void onClick() {
        // The click reaches nativeOnClick through the posted task rather than directly on the
        // listener's thread.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                nativeOnClick();
            }
        });
    }
}
