// Stand-in for the ad SDK, which no registry here serves: a banner. Its view is a plain placeholder;
// a tap on it is the viewer's "dislike", passed to the kept callback until the ad is destroyed.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTNativeExpressAd {
    private final TextView view;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;

    TTNativeExpressAd(Context context) {
        view = new TextView(context);
        view.setText("广告 ✕");
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(120);
        view.setBackgroundColor(Color.rgb(255, 224, 178));
        view.setTextColor(Color.rgb(62, 39, 35));
        view.setOnClickListener(v -> {
            if (dislikeCallback != null) {
                dislikeCallback.onSelected(0, "不感兴趣", false);
            }
        });
    }

    /**
     * The listener is dropped here, so no show, click or render callback ever fires, unlike the
     * SDK, which reports them through it.
     */
    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        dislikeCallback = callback;
    }

    public void uploadDislikeEvent(String event) {
    }

    public void destroy() {
        dislikeCallback = null;
    }

    public View getExpressAdView() {
        return view;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
