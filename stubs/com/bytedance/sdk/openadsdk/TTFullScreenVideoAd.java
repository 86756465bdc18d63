// Stand-in for the ad SDK, which no registry here serves: a full-screen video. Showing it calls,
// later on the main thread, onAdShow, onVideoComplete, and a second on, as the viewer closes it,
// onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;

public class TTFullScreenVideoAd {
    private final MediationAdManager mediationManager = new MediationAdManager();
    private FullScreenVideoAdInteractionListener listener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationAdManager getMediationManager() {
        return mediationManager;
    }

    /**
     * The activity is ignored and nothing is shown, whereas the SDK plays the video in it and
     * reports callbacks as the viewer acts.
     */
    public void showFullScreenVideoAd(Activity activity) {
        FullScreenVideoAdInteractionListener shown = listener;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            shown.onAdShow();
            shown.onVideoComplete();
        });
        mainHandler.postDelayed(shown::onAdClose, MediationAdManager.CLOSE_DELAY_MILLIS);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
