/*
 * Keeps a single app-wide full-screen video ad from the openadsdk SDK, with two flags that mark a
 * load in flight and a loaded ad waiting to be shown. preloadWithLocalId reads the placement ID
 * from a string resource, and preloadAd stores the ad from whichever load callback arrives.
 * tryShowAd shows the stored ad when it is ready; otherwise it starts loadAndShowAd, which
 * displays the ad from the first callback through displayAd. Both show paths attach a close
 * listener that calls destroyAd when the field still holds the closed ad, clearing both flags so
 * the next preload can start.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.dalmetor.qi.R;
import sdk.AdSdkManager;

/**
 * 插全屏广告管理器
 */
public class InterstitialAdManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static InterstitialAdManager instance;
    /**
     * Set by the load callbacks of both load paths and cleared only by destroyAd; after showing,
     * it keeps pointing at the shown ad until that ad closes.
     */
    private TTFullScreenVideoAd fullScreenAd;
    /**
     * Set from the start of a load request until a callback arrives or no loader can be created;
     * while it is set, both load paths refuse to start a second request.
     */
    private boolean loading = false;
    /**
     * True only while a preloaded ad waits to be shown; tryShowAd needs it together with a
     * non-null fullScreenAd.
     */
    private boolean loaded = false;

    private InterstitialAdManager() {}

    public static InterstitialAdManager getInstance() {
        // The first check skips the lock once the instance exists, and the second, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (InterstitialAdManager.class) {
                if (instance == null) {
                    instance = new InterstitialAdManager();
                }
            }
        }
        return instance;
    }

    /** 销毁当前插全屏对象 */
    private void destroyAd() {
        if (fullScreenAd != null) {
            try {
                // Any exception from the mediation manager is logged and caught, so the reference
                // and both flags below are still cleared.
                if (fullScreenAd.getMediationManager() != null) {
                    fullScreenAd.getMediationManager().destroy();
                }
            } catch (Exception e) {
                Log.e("InterstitialFullAd", "销毁插全屏广告异常", e);
            }
            fullScreenAd = null;
        }
        // The flags are reset even when no ad was held; a load callback arriving afterwards still
        // stores its ad and sets them again.
        loaded = false;
        loading = false;
    }

    /** 释放插全屏广告：销毁持有的广告并清除加载状态 */
    public void release(Activity activity) {
        // Drops the held ad and both flags, so the next preloadWithLocalId starts a fresh request.
        destroyAd();
    }

    /** 预加载插全屏广告 */
    private void preloadAd(Activity activity, String placementId) {
        if (activity == null || placementId == null || placementId.isEmpty()) {
            Log.w("InterstitialFullAd", "插全屏广告位ID为空，无法加载广告");
            return;
        }

        // Repeat calls are ignored while a request is pending or an ad is waiting, so this path
        // holds at most one ad.
        if (loading || loaded) {
            return;
        }

        loading = true;
        Log.d("InterstitialFullAd", "开始加载插全屏广告，广告位ID: " + placementId);

        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(placementId)
            .setOrientation(TTAdConstant.VERTICAL)
            .build();

        // A new loader is requested on each call; if none comes back, the flag is cleared so later
        // calls are not blocked.
        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(activity);
        if (adNative == null) {
            loading = false;
            Log.e("InterstitialFullAd", "创建广告加载器失败");
            return;
        }

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Clearing both flags on failure lets the next preload call retry.
                loading = false;
                loaded = false;
                Log.d("InterstitialFullAd", "插全屏广告加载失败: code=" + code + ", msg=" + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                loading = false;
                // The load callback and the ad-carrying cached callback both store the ad; if both
                // fire, the second overwrites the field and leaves the flags as they are.
                loaded = true;
                fullScreenAd = ad;
                Log.d("InterstitialFullAd", "插全屏广告加载成功");
            }

            // This variant carries no ad and changes no state.
            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                loading = false;
                loaded = true;
                fullScreenAd = ad;
                Log.d("InterstitialFullAd", "插全屏广告缓存完成");
            }
        });
    }

    /** 从资源中获取广告位ID，加载并立即展示广告 */
    private void loadAndShowWithLocalId(Activity activity) {
        // Only a pending request blocks here; tryShowAd reaches this method only when no loaded ad
        // was ready.
        if (loading) {
            return;
        }
        
        // The activity is not null-checked here because tryShowAd has already returned for a null
        // activity.
        String placementId = activity.getResources().getString(R.string.interstital_full_ad_posid);
        if (placementId == null || placementId.isEmpty()) {
            Log.w("InterstitialFullAd", "插全屏广告位ID为空");
            return;
        }
        
        Log.d("InterstitialFullAd", "使用本地插全屏广告位ID进行立即展示: " + placementId);
        
        // 立即加载并展示广告
        loadAndShowAd(activity, placementId);
    }
    
    /** 加载并立即展示广告 */
    private void loadAndShowAd(Activity activity, String placementId) {
        if (activity == null || placementId == null || placementId.isEmpty()) {
            Log.w("InterstitialFullAd", "插全屏广告位ID为空，无法加载并展示广告");
            return;
        }
        
        // Unlike preloadAd, a set loaded flag does not stop this path, so a fresh ad is requested
        // and displayed at once.
        if (loading) {
            return;
        }
        
        loading = true;
        Log.d("InterstitialFullAd", "开始加载并展示插全屏广告，广告位ID: " + placementId);
        
        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(placementId)
            .setOrientation(TTAdConstant.VERTICAL)
            .build();
        
        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(activity);
        if (adNative == null) {
            loading = false;
            Log.e("InterstitialFullAd", "创建广告加载器失败");
            return;
        }
        
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            // The SDK fires both the load and the cached callback for one ad: it is shown once.
            private boolean shown = false;

            @Override
            public void onError(int code, String message) {
                // This path never sets loaded, so only the in-flight flag needs clearing.
                loading = false;
                Log.d("InterstitialFullAd", "插全屏广告加载失败: code=" + code + ", msg=" + message);
            }
            
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                if (shown) {
                    return;
                }
                // Example: the load callback fires, sets shown and displays the ad; the cached
                // callback that follows returns at its check.
                shown = true;
                loading = false;
                // The ad is stored so the close listener in displayAd can match it and destroy it;
                // loaded stays false, so tryShowAd will not show it again.
                fullScreenAd = ad;
                displayAd(activity, ad);
            }
            
            @Override
            public void onFullScreenVideoCached() {
            }
            
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                if (shown) {
                    return;
                }
                shown = true;
                loading = false;
                fullScreenAd = ad;
                displayAd(activity, ad);
            }
        });
    }

    /** 公开方法：预加载插全屏广告（使用本地广告位ID） */
    public void preloadWithLocalId(Activity activity) {
        // These flags are checked before the activity, so an in-flight or waiting ad makes this a
        // no-op even for a null activity.
        if (loading || loaded) {
            return;
        }
        
        if (activity == null) {
            return;
        }
        
        String placementId = activity.getResources().getString(R.string.interstital_full_ad_posid);
        if (placementId == null || placementId.isEmpty()) {
            Log.w("InterstitialFullAd", "插全屏广告位ID为空");
            return;
        }
        
        Log.d("InterstitialFullAd", "使用本地插全屏广告位ID: " + placementId);
        // preloadAd repeats the activity, ID and flag checks before starting the request.
        preloadAd(activity, placementId);
    }

    /** 展示插全屏广告（返回是否已展示；未准备好时加载并展示新广告） */
    public boolean tryShowAd(Activity activity) {
        if (activity == null) {
            return false;
        }

        // Right after a show, loaded is false while fullScreenAd still holds the shown ad, so a
        // repeat call goes to the load-and-show path.
        if (fullScreenAd != null && loaded) {
            // Kept so the close listener can tell whether the field still holds this particular
            // ad.
            TTFullScreenVideoAd shownAd = fullScreenAd;
            try {
                // 设置广告交互监听
                fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d("InterstitialFullAd", "插全屏广告展示");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("InterstitialFullAd", "插全屏广告点击");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("InterstitialFullAd", "插全屏广告关闭");
                        // Closing frees the ad and clears both flags, which lets the next preload
                        // start. An ad preloaded while this one was on screen is kept.
                        if (fullScreenAd == shownAd) {
                            destroyAd();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("InterstitialFullAd", "插全屏广告播放完成");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d("InterstitialFullAd", "插全屏广告被跳过");
                    }
                });

                // 展示广告
                fullScreenAd.showFullScreenVideoAd(activity);
                // fullScreenAd is not cleared here; it stays set until onAdClose, so the identity
                // check there can match it.
                loaded = false;  // 展示后重置加载状态
                return true;
            } catch (Exception e) {
                // A failure while setting the listener or showing drops the ad and both flags, so
                // the next call loads afresh.
                Log.e("InterstitialFullAd", "展示插全屏广告异常", e);
                destroyAd(); //销毁当前失败的广告
                return false;
            }
        }

        // 没准备好 → 加载并展示广告
        Log.d("InterstitialFullAd", "插全屏广告未准备好，尝试预加载");
        // Returns false even though the ad loaded here may appear moments later from a callback.
        loadAndShowWithLocalId(activity);
        return false;
    }

    /** 展示已加载的广告 */
    private void displayAd(Activity activity, TTFullScreenVideoAd ad) {
        // Both load-and-show callbacks pass a non-null activity, but the ad they receive comes
        // from the SDK, so it is checked here.
        if (activity == null || ad == null) {
            return;
        }
        
        try {
            // 设置广告交互监听
            ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d("InterstitialFullAd", "插全屏广告展示");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d("InterstitialFullAd", "插全屏广告点击");
                }

                @Override
                public void onAdClose() {
                    Log.d("InterstitialFullAd", "插全屏广告关闭");
                    // An ad preloaded while this one was on screen is kept.
                    if (fullScreenAd == ad) {
                        destroyAd();
                    }
                }

                @Override
                public void onVideoComplete() {
                    Log.d("InterstitialFullAd", "插全屏广告播放完成");
                }

                @Override
                public void onSkippedVideo() {
                    Log.d("InterstitialFullAd", "插全屏广告被跳过");
                }
            });

            // 展示广告
            ad.showFullScreenVideoAd(activity);
        } catch (Exception e) {
            Log.e("InterstitialFullAd", "展示插全屏广告异常", e);
            // Drops whatever fullScreenAd holds and clears both flags, as the close listener does.
            destroyAd(); //销毁当前失败的广告
        }
    }
}
