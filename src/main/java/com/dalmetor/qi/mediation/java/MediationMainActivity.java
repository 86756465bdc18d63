/*
 * Runs a screen that shows a banner ad and, when a logged-in user taps a button, loads and plays a
 * rewarded video ad, then reports that ad's eCPM. A tap goes to loadRewardVideoAd, which builds
 * fresh listeners and requests an ad. The load or cached callback shows it. onRewardArrived parses
 * the reward bundle, reports the values and caches them in fields. onVideoComplete tries the
 * mediation manager's show eCPM and then the cached values. The shared reported flag allows at
 * most one report per load. Today's view count is fetched on one background thread and written to
 * the button through the main-thread handler.
 */
package com.dalmetor.qi.mediation.java;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.dalmetor.qi.R;
import com.dalmetor.qi.activity.MergedProfileActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.AdSdkManager;

import ads.AdReporter;
import ads.EcpmStore;
import ads.InterstitialAdManager;
import ads.LoginSession;

import org.json.JSONObject;

/**
 * 广告主页面
 */
public class MediationMainActivity extends Activity {

    public Button rewardButton;
    public FrameLayout bannerContainer;

    public String rewardCodeId;
    public String bannerCodeId;

    public TTRewardVideoAd rewardVideoAd;
    public TTNativeExpressAd bannerAd;

    /**
     * Network callbacks post here so that button text is only ever changed on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and single-threaded, so count requests from every instance of this screen run one at
     * a time, in the order they were submitted.
     */
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    // eCPM 相关
    public String ecpm;
    /**
     * Raw eCPM divided by 100000, e.g. "250000" becomes 2.5; 0 means nothing has been cached yet.
     */
    public double rewardEcpm;
    public String adnName;
    public String transId;
    public boolean serverSideVerified;
    public String reason;
    /**
     * Cleared at the start of each load and set by sendEcpmReport; every report path checks it
     * first, so one ad load produces at most one report.
     */
    public boolean reported = false;

    // 广告监听器
    public TTAdNative.RewardVideoAdListener rewardVideoAdListener;
    public TTRewardVideoAd.RewardAdInteractionListener rewardInteractionListener;
    public TTAdNative.NativeExpressAdListener bannerAdListener;
    public TTNativeExpressAd.ExpressAdInteractionListener bannerInteractionListener;
    public TTAdDislike.DislikeInteractionCallback dislikeCallback;

    /**
     * The banner listeners must be built before loadBannerAdInternal runs, because the load
     * request passes bannerAdListener to the SDK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mediation_demo);

        TextView versionTv = findViewById(R.id.tv_version);
        versionTv.setText(getString(R.string.sdk_version_format,
                AdSdkManager.getInstance().getSDKVersion()));

        rewardCodeId = getResources().getString(R.string.reward_code_id);
        bannerCodeId = getResources().getString(R.string.banner_code_id);

        bannerContainer = findViewById(R.id.banner_container);

        rewardButton = findViewById(R.id.btn_reward);
        // A null or blank username stops the click with a toast, so no ad is requested without a
        // logged-in user.
        rewardButton.setOnClickListener(v -> {
            String username = LoginSession.getUsername(MediationMainActivity.this);
            if (username == null || username.trim().isEmpty()) {
                Toast.makeText(this, "请先登录后再观看激励视频", Toast.LENGTH_SHORT).show();
                return;
            }
            loadRewardVideoAd(rewardButton);
        });

        // 初始化监听器
        initBannerListeners();

        // 加载横幅广告
        loadBannerAdInternal();

        // 初始化底部导航
        initTabs();
    }

    /**
     * Runs on every return to the screen, including the first start, so the banner is requested
     * again after onCreate has already requested one.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 更新今日观看次数
        refreshTodayCount(rewardButton);
        // 重新加载横幅广告
        loadBannerAdInternal();
    }

    /**
     * 初始化横幅广告监听器
     */
    public final void initBannerListeners() {
        // Load errors are ignored, so any banner already shown stays in place.
        bannerAdListener = new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Only the first ad is kept. The previous banner is destroyed before it is
                // replaced, and a null or empty list clears the container instead.
                if (ads != null && !ads.isEmpty()) {
                    if (bannerAd != null) bannerAd.destroy();
                    bannerAd = ads.get(0);
                    showBannerAd();
                } else {
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }
                }
            }
        };

        bannerInteractionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // 广告点击回调
            }

            @Override
            public void onAdShow(View view, int type) {
                // 广告显示回调
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // 渲染失败回调
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // 渲染成功回调
            }
        };

        // Choosing a dislike reason only removes the view; bannerAd is still held until the next
        // load destroys and replaces it.
        dislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                if (bannerContainer != null) {
                    bannerContainer.removeAllViews();
                }
            }

            @Override
            public void onCancel() {
                // 取消回调
            }

            @Override
            public void onShow() {
                // 显示回调
            }
        };
    }

    /**
     * 加载横幅广告
     */
    public final void loadBannerAdInternal() {
        // Without a container there is nowhere to show a banner, so no request is made.
        if (bannerContainer == null) return;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerCodeId)
                .build();

        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(this);
        // If no ad loader is returned, the request is skipped and no callback ever fires.
        if (adNative != null) {
            adNative.loadBannerExpressAd(adSlot, bannerAdListener);
        }
    }

    /**
     * 显示横幅广告
     */
    public final void showBannerAd() {
        if (bannerAd == null || bannerContainer == null) return;

        // Listeners are attached before the view is added to the container, so show and render
        // callbacks from that point are received.
        bannerAd.setExpressInteractionListener(bannerInteractionListener);
        bannerAd.setDislikeCallback(this, dislikeCallback);
        bannerAd.uploadDislikeEvent("mediation_dislike_event");

        View adView = bannerAd.getExpressAdView();
        // A null view leaves the container unchanged rather than emptying it.
        if (adView != null) {
            bannerContainer.removeAllViews();
            bannerContainer.addView(adView);
        }
    }

    /**
     * 返回键处理
     */
    @Override
    public void onBackPressed() {
        // The interstitial manager is released before the default back handling finishes this
        // screen.
        disposeAdSdk();
        super.onBackPressed();
    }

    /**
     * Any exception from the release is swallowed, so back navigation always goes ahead.
     */
    public final void disposeAdSdk() {
        try {
            InterstitialAdManager.getInstance().release(MediationMainActivity.this);
        } catch (Exception ignored) {}
    }

    /**
     * 创建激励视频监听器
     */
    public final void createRewardListeners(Button button) {
        // 激励视频加载监听
        rewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
            // SDK 对同一广告先后回调加载和缓存完成，只展示一次
            private boolean shown = false;

            // A failed load puts the button back to its normal text and refreshes the count,
            // undoing the disabled "loading" state set by loadRewardVideoAd.
            @Override
            public void onError(int code, String message) {
                Toast.makeText(
                        MediationMainActivity.this,
                        "加载失败：" + message,
                        Toast.LENGTH_SHORT
                ).show();

                if (button != null) {
                    button.setEnabled(true);
                    button.setText(getString(R.string.reward_button_text));
                    refreshTodayCount(button);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A new listener, and so a new shown flag, is made for every load. Whichever of
                // the load or cached callbacks comes first shows the ad, and the other returns.
                if (shown) return;
                shown = true;
                rewardVideoAd = ad;
                showRewardVideoAd(button);
            }

            @Override
            public void onRewardVideoCached() {
                // 广告缓存完成
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                // 广告缓存完成
                if (shown) return;
                shown = true;
                rewardVideoAd = ad;
                showRewardVideoAd(button);
            }
        };

        // 激励视频交互监听
        rewardInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // 广告显示回调
            }

            @Override
            public void onAdVideoBarClick() {
                // 视频点击回调
            }

            // Closing restores the button, reloads the banner and drops the ad reference, so a
            // later show needs a new load.
            @Override
            public void onAdClose() {
                // 广告关闭回调
                if (button != null) {
                    button.setEnabled(true);
                    button.setText(getString(R.string.reward_button_text));
                    refreshTodayCount(button);
                }
                loadBannerAdInternal();
                rewardVideoAd = null;
            }

            // First tries the show eCPM from the mediation manager. If that did not report, it
            // falls back to the values cached by onRewardArrived. Finally it clears the cache so
            // the next ad starts empty.
            @Override
            public void onVideoComplete() {
                // 视频播放完成回调
                reportShowEcpmInternal("onVideoComplete");

                // Runs only if nothing was reported and some cached eCPM exists. For example,
                // rewardEcpm 0 with ecpm "250000" gives a fallback of 2.5.
                if (!reported && (rewardEcpm > 0 || !TextUtils.isEmpty(ecpm))) {
                    double fallbackEcpm = rewardEcpm;
                    if (fallbackEcpm <= 0 && !TextUtils.isEmpty(ecpm)) {
                        try {
                            fallbackEcpm = Double.parseDouble(ecpm) / 100000.0;
                        } catch (Exception ignored) {}
                    }
                    Log.i("TMe_Demo", "reward onVideoComplete - 使用缓存 eCPM 兜底上报");
                    sendEcpmReport("onVideoComplete_fallback_extra",
                            ecpm, fallbackEcpm, adnName, transId, serverSideVerified,
                            TextUtils.isEmpty(reason) ? "fallback_extra" : reason);
                } else if (!reported) {
                    Log.i("TMe_Demo", "reward onVideoComplete - 无缓存数据可兜底");
                }

                ecpm = null;
                rewardEcpm = 0;
                adnName = null;
                transId = null;
                serverSideVerified = false;
                reason = null;
            }

            // A playback error restores the button and clears the ad in the same way as closing.
            @Override
            public void onVideoError() {
                // 视频播放错误回调
                if (button != null) {
                    button.setEnabled(true);
                    button.setText(getString(R.string.reward_button_text));
                    refreshTodayCount(button);
                }
                loadBannerAdInternal();
                rewardVideoAd = null;
            }

            @Override
            public void onRewardVerify(
                    boolean rewardVerify,
                    int rewardAmount,
                    String rewardName,
                    int errorCode,
                    String errorMsg
            ) {
                // 奖励验证回调
            }

            @Override
            public void onSkippedVideo() {
                // 跳过视频回调
            }

            // With no bundle, a zero eCPM and placeholder names are reported, so even this case is
            // counted once.
            @Override
            public void onRewardArrived(boolean arrived, int type, Bundle extra) {
                if (extra == null) {
                    if (!reported) {
                        sendEcpmReport("onRewardArrived_no_extra",
                                "0", 0, "未知ADN", "N/A",
                                false, arrived ? "success_no_extra" : "invalid_no_extra");
                    }
                    return;
                }

                String extraEcpm = null;
                String extraAdnName = "未知ADN";
                String extraTransId = "N/A";
                boolean extraServerSideVerified = false;
                String extraReason = arrived ? "success" : "invalid";

                // 提取 eCPM
                if (extra.containsKey("ecpm")) {
                    // The eCPM may come as text or as a number. A number is turned into text
                    // through doubleValue, so 250000 becomes "250000.0", which still parses later.
                    Object v = extra.get("ecpm");
                    if (v instanceof String) {
                        extraEcpm = (String) v;
                    } else if (v instanceof Number) {
                        extraEcpm = String.valueOf(((Number) v).doubleValue());
                    }
                }

                // The default passed to getString covers a key that is present but holds null.
                extraAdnName = extra.containsKey("adnName")
                        ? extra.getString("adnName", "未知ADN")
                        : extraAdnName;
                extraTransId = extra.containsKey("transId")
                        ? extra.getString("transId", "N/A")
                        : extraTransId;

                // 提取服务器验证标记
                if (extra.containsKey("isGroMoreServerSideVerify")) {
                    // Accepts a Boolean, or any other value whose text is "true" with any letter
                    // case.
                    Object v = extra.get("isGroMoreServerSideVerify");
                    if (v instanceof Boolean) {
                        extraServerSideVerified = (Boolean) v;
                    } else if (v != null) {
                        extraServerSideVerified = "true".equalsIgnoreCase(String.valueOf(v));
                    }
                } else if (extra.containsKey("custom_data")) {
                    // Read only when the verify key is missing. The custom data is treated as text
                    // of the form "key=value, …}". For example, "ecpm=250000, adnName=x}" yields
                    // eCPM "250000" and adnName "x". The eCPM is taken from here only when the
                    // bundle had none.
                    Object cd = extra.get("custom_data");
                    if (cd != null) {
                        String raw = cd.toString();
                        // 简档：仅做兜底解析
                        if (TextUtils.isEmpty(extraEcpm)) {
                            int idx = raw.indexOf("ecpm=");
                            if (idx >= 0) {
                                String sub = raw.substring(idx + 5);
                                extraEcpm = sub.split("[,}]")[0].trim();
                            }
                        }
                        extraServerSideVerified = raw.contains("isGroMoreServerSideVerify=true");
                        if (raw.contains("adnName=")) {
                            int i = raw.indexOf("adnName=");
                            extraAdnName = raw.substring(i + 8).split("[,}]")[0].trim();
                        }
                        if (raw.contains("transId=")) {
                            int i = raw.indexOf("transId=");
                            extraTransId = raw.substring(i + 8).split("[,}]")[0].trim();
                        }
                    }
                }

                // 提取 reason
                if (extra.containsKey("reason")) {
                    // A null reason keeps the default, which is "success" or "invalid" depending
                    // on whether the reward arrived.
                    Object rv = extra.get("reason");
                    if (rv != null) extraReason = rv.toString();
                }

                // 解析成数值
                double eCpmYuan = 0;
                // If the text is empty or cannot be parsed, eCpmYuan stays 0.
                if (!TextUtils.isEmpty(extraEcpm)) {
                    try {
                        eCpmYuan = Double.parseDouble(extraEcpm);
                        eCpmYuan = eCpmYuan / 100000.0;
                    } catch (Exception ignored) {}
                }

                sendEcpmReport("onRewardArrived_extra",
                        extraEcpm, eCpmYuan, extraAdnName, extraTransId,
                        extraServerSideVerified, extraReason);

                // 缓存到内存供 onVideoComplete 兜底使用
                ecpm = extraEcpm;
                // The values are cached even when sendEcpmReport returned early because a report
                // was already made, so onVideoComplete can still see them.
                rewardEcpm = eCpmYuan;
                adnName = extraAdnName;
                transId = extraTransId;
                serverSideVerified = extraServerSideVerified;
                reason = extraReason;
            }
        };
    }

    /**
     * 加载激励视频广告
     */
    public final void loadRewardVideoAd(Button button) {
        // The button is disabled while loading, so repeated taps cannot start several loads at
        // once.
        if (button != null) {
            button.setEnabled(false);
            button.setText("加载中...");
        }

        // 重置上报标记
        reported = false;

        // Vertical orientation is requested for every rewarded video.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();

        // 初始化监听器
        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(this);
        // The listeners must exist before the load call, since the load passes
        // rewardVideoAdListener to the SDK.
        createRewardListeners(button);

        if (adNative != null) {
            adNative.loadRewardVideoAd(adSlot, rewardVideoAdListener);
        }

        // Clears values cached from an earlier ad, so onVideoComplete cannot fall back to a
        // previous ad's eCPM.
        ecpm = null;
        rewardEcpm = 0;
        adnName = null;
        transId = null;
        serverSideVerified = false;
        reason = null;
    }

    /**
     * 显示激励视频广告
     */
    public final void showRewardVideoAd(Button button) {
        // Reached only when the ad reference is missing; the button is left in whatever state it
        // was in.
        if (rewardVideoAd == null) {
            Toast.makeText(
                    this,
                    "请稍候，广告尚未加载完成",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // The interaction listener has to be attached before showing, or the close, complete and
        // reward callbacks would not reach this screen.
        rewardVideoAd.setRewardAdInteractionListener(rewardInteractionListener);
        rewardVideoAd.showRewardVideoAd(this);

        if (button != null) {
            button.setEnabled(true);
            button.setText(getString(R.string.reward_button_text));
        }
    }

    /**
     * 初始化底部导航
     */
    public final void initTabs() {
        // Either tab may be missing from the layout, so every use is null-checked.
        LinearLayout homeTab = findViewById(R.id.tab_home);
        LinearLayout profileTab = findViewById(R.id.tab_profile);

        if (homeTab != null) {
            homeTab.setSelected(true);
        }

        if (homeTab != null) {
            homeTab.setOnClickListener(v -> {
                homeTab.setSelected(true);
                if (profileTab != null) profileTab.setSelected(false);
            });
        }

        if (profileTab != null) {
            profileTab.setSelected(false);
            profileTab.setOnClickListener(v -> {
                Intent intent = new Intent(MediationMainActivity.this, MergedProfileActivity.class);
                // These flags bring back an existing profile screen instead of stacking a new one.
                // This screen then finishes, so going back from the profile does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * 上报 eCPM 数据并标记为已上报
     */
    public final void sendEcpmReport(String tag,
                                String eCpmRaw,
                                double eCpmYuan,
                                String adn,
                                String trans,
                                boolean serverVerified,
                                String reasonStr) {
        // This check makes every report path idempotent for the current load.
        if (reported) {
            Log.i("TMe_Demo", tag + " - ℹ️ 已经上报过，跳过");
            return;
        }

        // Empty names fall back to the same placeholders that onRewardArrived uses.
        final String adnFinal = TextUtils.isEmpty(adn) ? "未知ADN" : adn;
        final String transFinal = TextUtils.isEmpty(trans) ? "N/A" : trans;

        // 如果只有 eCpmYuan，则构造兼容的 eCpmRaw
        if (TextUtils.isEmpty(eCpmRaw)) {
            // With no raw text, the raw value is rebuilt from yuan, e.g. 2.5 becomes "250000".
            // With raw text, the raw value wins: "250000" resets eCpmYuan to 2.5, and text that
            // cannot be parsed keeps the yuan value passed in.
            eCpmRaw = String.valueOf(Math.round(eCpmYuan * 100000.0));
        } else {
            // 尝试从 raw 解析一次以确保一致
            try {
                // Parsing here keeps the stored raw value and the reported yuan value consistent
                // with each other.
                double parsed = Double.parseDouble(eCpmRaw);
                eCpmYuan = parsed / 100000.0;
            } catch (Exception ignored) {}
        }

        // 持久化存储
        try {
            // A storage failure is only logged; the report is still sent and the flag is still
            // set.
            EcpmStore.saveEcpm(this, eCpmRaw);
            EcpmStore.saveEcpmRecord(this, adnFinal, eCpmRaw, transFinal);
        } catch (Exception e) {
            Log.e("TMe_Demo", tag + " - ❌ 存储 eCPM 数据失败: " + e.getMessage(), e);
        }

        // The username is read again at report time and may be null. An empty reason is replaced
        // by the tag both in the log and in the report.
        final String username = LoginSession.getUsername(this);
        Log.i("TMe_Demo", tag + " - 📤 准备上报: username=" + username +
                ", adnName=" + adnFinal + ", ecpmYuan=" + eCpmYuan + ", transId=" + transFinal +
                ", isGromoreServerSideVerify=" + serverVerified + ", reason=" + (TextUtils.isEmpty(reasonStr)?tag:reasonStr));

        // 调用上报
        AdReporter.report(username, adnFinal, eCpmYuan, transFinal, serverVerified, TextUtils.isEmpty(reasonStr)?tag:reasonStr);

        // 标记已上报
        reported = true;
    }

    /**
     * 在客户端尝试获取 ShowEcpm 并上报
     */
    public final void reportShowEcpmInternal(String tag) {
        // Returns early so that a report already made by onRewardArrived is not overwritten by the
        // show eCPM.
        if (reported) {
            Log.i("TMe_Demo", tag + " - ℹ️ 已上报过，跳过");
            return;
        }

        // Each of the early returns below leaves reported false, so the fallback in
        // onVideoComplete can still report.
        if (rewardVideoAd == null || rewardVideoAd.getMediationManager() == null) {
            Log.i("TMe_Demo", tag + " - ❌ 无法获取 MediationManager");
            return;
        }

        MediationAdEcpmInfo showEcpm = rewardVideoAd.getMediationManager().getShowEcpm();
        if (showEcpm == null) {
            Log.i("TMe_Demo", tag + " - ❌ ShowEcpm 为 null");
            return;
        }

        String ecpmStr = showEcpm.getEcpm();
        if (TextUtils.isEmpty(ecpmStr)) {
            Log.i("TMe_Demo", tag + " - ❌ ShowEcpm.ecpm 为空");
            return;
        }

        double eCpmYuan;
        try {
            // The raw value is divided by 100000, as in the other paths; for example, "120000"
            // gives 1.2.
            eCpmYuan = Double.parseDouble(ecpmStr);
            eCpmYuan = eCpmYuan / 100000.0;
        } catch (Exception e) {
            Log.e("TMe_Demo", tag + " - ❌ 解析 ecpm 失败: " + e.getMessage());
            return;
        }

        // A custom SDK name is preferred; otherwise the standard SDK name is used, and null
        // becomes the placeholder in sendEcpmReport.
        String showAdnName = showEcpm.getCustomSdkName() != null ?
                showEcpm.getCustomSdkName() : showEcpm.getSdkName();
        String showTransId = showEcpm.getRequestId();

        // Server-side verification is always reported as false on this path, and the reason is
        // fixed.
        sendEcpmReport(tag, ecpmStr, eCpmYuan, showAdnName, showTransId, false, "client_show_ecpm");
    }

    /**
     * 刷新今日观看次数
     */
    public final void refreshTodayCount(Button button) {
        // There is no request without a button and a non-blank username, and the button text is
        // left unchanged.
        if (button == null) return;
        String username = LoginSession.getUsername(this);
        if (username == null || username.trim().isEmpty()) return;

        networkExecutor.submit(() -> {
            HttpURLConnection conn = null;
            try {
                // The username is URL-encoded so that spaces and symbols survive in the query
                // string.
                URL url = new URL("http://stats.example/api/ADRevenueData/getADRevenueData?username="
                        + URLEncoder.encode(username, "UTF-8"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                // Bodies of error responses are read as well, and only the parsing below decides
                // whether there is a usable count.
                int code = conn.getResponseCode();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream(),
                        StandardCharsets.UTF_8
                ))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
                String body = sb.toString().trim();
                // -1 marks "no count", which leaves the button text unchanged.
                int todayCount = -1;
                // 解析 JSON: { code, data }
                try {
                    JSONObject root = new JSONObject(body);
                    int rootCode = root.optInt("code", -1);
                    // Only a code of 200 is accepted. data may be a number, or digit-only text
                    // such as "7", which gives 7.
                    if (rootCode == 200) {
                        Object dataObj = root.opt("data");
                        if (dataObj instanceof Number) {
                            todayCount = ((Number) dataObj).intValue();
                        } else if (dataObj != null) {
                            String ds = String.valueOf(dataObj).trim();
                            if (ds.matches("\\d+")) {
                                todayCount = Integer.parseInt(ds);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // 兜底：直接是数字
                    if (body.matches("\\d+")) {
                        // Used when the body is not JSON. A bare number such as "12" gives 12, and
                        // digits too large for an int are ignored.
                        try {
                            todayCount = Integer.parseInt(body);
                        } catch (Exception ignoredToo) {}
                    }
                }
                int c = todayCount;
                // The count is captured in an effectively final local variable so the lambda
                // posted to the main thread can use it.
                mainHandler.post(() -> {
                    if (c >= 0) {
                        button.setText(getString(R.string.reward_button_text) + "（今日：" + c + "）");
                    }
                });
            } catch (Exception ignored) {
            } finally {
                // The connection is closed on every path; failures are swallowed and leave the
                // button as it was.
                if (conn != null) conn.disconnect();
            }
        });
    }
}
