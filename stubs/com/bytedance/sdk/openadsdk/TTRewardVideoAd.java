// Stand-in for the ad SDK, which no registry here serves: a rewarded video. Showing it logs the show
// and calls, later on the main thread, onAdShow, onVideoComplete, then onRewardArrived (the reward is
// checked once the video has played), and a second on, as the viewer closes it, onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;

public class TTRewardVideoAd {
    private final MediationAdManager mediationManager = new MediationAdManager();
    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationAdManager getMediationManager() {
        return mediationManager;
    }

    /**
     * The activity is ignored and no video plays.
     */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener shown = listener;
        Bundle extra = new Bundle();
        MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
        if (showEcpm != null) {
            extra.putString("ecpm", showEcpm.getEcpm());
        }
        extra.putString("adnName", MediationAdManager.ADN_NAME);
        extra.putString("transId", mediationManager.getRequestId());
        Log.i("TTAdSdk", "showRewardVideoAd " + mediationManager.getRequestId());
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            shown.onAdShow();
            shown.onVideoComplete();
            // The reward is always reported valid with type 0, whatever the viewer does, whereas
            // the SDK can report it invalid.
            shown.onRewardArrived(true, 0, extra);
        });
        mainHandler.postDelayed(shown::onAdClose, MediationAdManager.CLOSE_DELAY_MILLIS);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }
}
