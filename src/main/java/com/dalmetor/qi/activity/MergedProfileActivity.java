/*
 * Runs a profile screen that shows a live clock, the signed-in user's ad view count and total
 * revenue, a web page, two auto-refreshing banner ads, a timed interstitial, and a reward video
 * gated by login and a cooldown. The lifecycle methods start and stop three loops on the main
 * looper: the one-second clock, the 30-second banner reloads, and the interstitial timer, whose
 * interval comes from IntervalConfigManager. A reward request starts the cooldown first, then
 * loads and shows the ad. The first callback that yields revenue data saves it through EcpmStore
 * and sends it through AdReporter, and the report callback then refreshes the count and revenue.
 * Network reads run on one shared worker thread and post their results back to the main thread
 * before any view is touched.
 */
package com.dalmetor.qi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.dalmetor.qi.R;
import com.dalmetor.qi.dialog.LoginDialog;
import com.dalmetor.qi.view.CountdownView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.AdSdkManager;

import ads.AdReporter;
import ads.EcpmStore;
import ads.IntervalConfigManager;
import ads.InterstitialAdManager;
import ads.LoginSession;
import ads.PropertyTestChecker;
import ads.RewardCountdownManager;

import org.json.JSONObject;

public class MergedProfileActivity extends FragmentActivity {

    private static final String TAG = "MergedProfileActivity";
    
    /**
     * Static, so every instance of this screen shares one worker thread. View count, revenue and
     * property-test tasks run one after another in submission order. A slow request, which can
     * take up to 8 s to connect plus 10 s to read, delays every task queued behind it.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * All UI timers and every result coming back from the worker thread go through this
     * main-looper handler. onDestroy removes the clock and banner runnables from it by identity,
     * which is why those runnables are kept in fields.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 用于定期刷新Banner广告的Runnable
    private final Runnable mBannerRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reloads through loadBanner. A successful load reaches showBannerAd, which reposts
            // this runnable, and that forms the 30-second cycle.
            loadBanner();
        }
    };
    // 用于定期刷新顶部Banner广告的Runnable
    private final Runnable mTopBannerRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadTopBanner();
        }
    };

    /**
     * Ticks once a second by reposting itself. startClock removes any pending copy first so two
     * chains never run at once, and stopClock breaks the chain.
     */
    private final Runnable mClockRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeText();
            mainHandler.postDelayed(this, 1000);
        }
    };

    private TextView timeText;
    private TextView usernameText;
    private TextView viewCountText;
    private TextView revenueText;
    private Button loginButton;
    private Button logoutButton;
    private Button rewardVideoButton;
    private WebView webView;
    private CountdownView countdownView;
    /**
     * Created in initCountdown and set to null in onDestroy. Every use null-checks it, because
     * callbacks posted earlier may still run afterwards.
     */
    private RewardCountdownManager countdownManager;

    private String rewardCodeId;

    // Reward ad state
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Rebuilt by initRewardListeners on every load, so each request gets a listener with its own
     * shown flag.
     */
    private TTAdNative.RewardVideoAdListener rewardVideoAdListener;
    private TTRewardVideoAd.RewardAdInteractionListener rewardInteractionListener;
    /**
     * Main-thread guard that lets only one post-report refresh of count and revenue start at a
     * time. AdReportCallback releases it 2 s after a successful report, or when its delayed fetch
     * starts after a failure. loadRewardVideo clears it for each new ad.
     */
    private boolean refreshInFlight = false;
    /**
     * Set by reportAdRevenue on its first call and cleared only in loadRewardVideo, so each reward
     * video produces at most one report however many SDK callbacks arrive.
     */
    private boolean reported = false; // 防止重复上报
    
    /**
     * Copies of the last reward-arrived extras, kept until onVideoComplete calls resetRewardState.
     * ecpmValue is the raw string and ecpmAmount is that string divided by 100000.
     */
    private String ecpmValue;
    private double ecpmAmount;
    private String adnName;
    private String transId;
    private boolean serverVerified;
    private String rewardReason;

    // Banner ad
    private String bannerCodeId;
    /**
     * Host for the bottom banner. It is emptied when the SDK returns no ads or when the user
     * dismisses the banner through the dislike dialog.
     */
    private FrameLayout bannerContainer;
    private TTNativeExpressAd bannerAd;
    private TTAdNative.NativeExpressAdListener bannerAdListener;
    private TTNativeExpressAd.ExpressAdInteractionListener bannerInteractionListener;
    private TTAdDislike.DislikeInteractionCallback bannerDislikeCallback;
    
    // 顶部Banner广告
    private String topBannerCodeId;
    /**
     * The top banner mirrors the bottom one with its own ad, listeners and refresh runnable, so
     * the two refresh cycles never remove each other's pending posts.
     */
    private FrameLayout topBannerContainer;
    private TTNativeExpressAd topBannerAd;
    private TTAdNative.NativeExpressAdListener topBannerAdListener;
    private TTNativeExpressAd.ExpressAdInteractionListener topBannerInteractionListener;
    private TTAdDislike.DislikeInteractionCallback topBannerDislikeCallback;
    
    // 插全屏广告定时器
    private Handler intervalHandler;
    /**
     * Non-null while the interstitial timer is active. cancelIntervalAd sets it to null, and
     * IntervalConfigCallback reads that to decide whether a restart is needed.
     */
    private Runnable intervalRunnable;
    
    // 插屏广告配置回调
    private static class IntervalConfigCallback implements IntervalConfigManager.IntervalConfigListener {
        /**
         * Holds a plain reference to the activity and reads its private members directly, which a
         * static nested class is allowed to do.
         */
        private final MergedProfileActivity activity;
        
        public IntervalConfigCallback(MergedProfileActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public void onSuccess(long intervalMs) {
            // Posting moves the restart onto the main thread whatever thread the manager calls
            // back on. When the callback fires during onCreate, posting also defers the restart
            // until onCreate has returned.
            activity.mainHandler.post(() -> {
                Log.i(TAG, "✅ 插屏广告间隔配置已更新: " + 
                          (intervalMs / 1000) + "秒");
                // 如果定时器正在运行，重启以应用新配置
                if (activity.intervalRunnable != null) {
                    Log.d(TAG, "🔄 重启插屏广告定时器以应用新配置");
                    // Cancel-then-start makes the next fire use the new interval at once, instead
                    // of waiting out the old delay. While the screen is paused the runnable is
                    // null, and onResume's start picks up the new value anyway.
                    activity.cancelIntervalAd();
                    activity.startIntervalAd();
                }
            });
        }
        
        @Override
        public void onError(String error) {
            // Nothing is rescheduled on error. The timer keeps using whatever
            // getInterstitialInterval returns.
            Log.w(TAG, "⚠️ 加载插屏广告间隔配置失败，使用默认值: " + error);
        }
    }
    
    // 激励广告配置回调
    private static class RewardIntervalConfigCallback implements IntervalConfigManager.IntervalConfigListener {
        /**
         * Same shape as IntervalConfigCallback, but it acts on the reward cooldown instead of the
         * interstitial timer.
         */
        private final MergedProfileActivity activity;
        
        public RewardIntervalConfigCallback(MergedProfileActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public void onSuccess(long intervalMs) {
            activity.mainHandler.post(() -> {
                Log.i(TAG, "✅ 激励广告间隔配置已更新: " + 
                          (intervalMs / 1000) + "秒");
                // 如果倒计时正在运行，重启以应用新配置
                if (activity.countdownManager != null && activity.countdownManager.isRunning()) {
                    Log.d(TAG, "🔄 倒计时正在运行，重启以应用新配置");
                    // Only a running cooldown is restarted, using the same
                    // reset-then-onRewardVideoCompleted pair the reward button uses. A config
                    // update never starts an idle cooldown.
                    activity.countdownManager.reset();
                    activity.countdownManager.onRewardVideoCompleted();
                }
            });
        }
        
        @Override
        public void onError(String error) {
            Log.w(TAG, "⚠️ 加载激励广告间隔配置失败，使用默认值: " + error);
        }
    }
    
    // 广告上报回调
    private static class AdReportCallback implements AdReporter.ReportListener {
        /**
         * Receives AdReporter's result. Both branches hop to the main thread before touching
         * refreshInFlight or any view.
         */
        private final MergedProfileActivity activity;
        
        public AdReportCallback(MergedProfileActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public void onSuccess(String ecpm) {
            Log.d(TAG, "广告数据上报成功: " + ecpm);
            activity.mainHandler.post(() -> {
                // 立即刷新观看次数和总收益
                if (!activity.refreshInFlight) {
                    // The flag is set before the fetches and cleared by a delayed post 2 s later,
                    // so a second success inside that window skips its refresh.
                    activity.refreshInFlight = true;
                    Log.d(TAG, "上报成功，立即刷新观看次数和总收益");
                    // Retry count 0 starts the polling in fetchViewCountWithRetry, which can poll
                    // up to three more times, 2 s apart, while the count has not risen.
                    activity.fetchViewCountWithRetry(0); // 立即刷新一次
                    activity.fetchTotalRevenue();
                    activity.mainHandler.postDelayed(() -> activity.refreshInFlight = false, 2000);
                }
            });
        }
        
        @Override
        public void onFailure(String error) {
            Log.e(TAG, "广告数据上报失败: " + error);
            activity.mainHandler.post(() -> {
                // 即使上报失败也要刷新观看次数
                if (!activity.refreshInFlight) {
                    activity.refreshInFlight = true;
                    Log.d(TAG, "上报失败，但仍尝试刷新观看次数");
                    // On failure the fetch itself waits 3 s, and the flag stays held until that
                    // fetch starts. Revenue is not refreshed on this path.
                    activity.mainHandler.postDelayed(() -> {
                        activity.fetchViewCountWithRetry(0);
                        activity.refreshInFlight = false;
                    }, 3000); // 失败时延迟3秒刷新
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);

        // 按顺序初始化
        loadRemoteConfig();   // 首先加载远程配置
        // bindViews must run before the listeners and the countdown are built, because those read
        // the bound views and containers. loadRemoteConfig can go first because its callbacks post
        // to the main looper and so run after onCreate returns.
        bindViews();          // 绑定视图组件  
        setupWebView();       // 设置 WebView
        initAdUnitIds();      // 初始化广告位ID
        initBannerListeners(); // 初始化Banner监听器
        initTopBannerListeners(); // 初始化顶部Banner监听器
        // initCountdown also queues the property test on the worker thread, ahead of the fetches
        // that refreshLoginState starts.
        initCountdown();      // 初始化倒计时管理器
        
        // 重置倒计时状态
        if (countdownManager != null) {
            Log.d(TAG, "🔄 重置倒计时状态并开始新的倒计时");
            countdownManager.reset();  // 重置状态，允许重新开始
            // Applies the same reset-then-onRewardVideoCompleted pair a reward request uses, so
            // the screen opens in the same cooldown state as right after a request.
            countdownManager.onRewardVideoCompleted();  // 立即开始倒计时
        }
        
        // refreshLoginState, loadBanner and loadTopBanner run again in onResume, which follows
        // onCreate. On first open, each banner is therefore requested twice and the count and
        // revenue are fetched twice.
        refreshLoginState();  // 刷新登录状态和UI
        loadBanner();         // 尝试加载Banner广告
        loadTopBanner();      // 加载顶部Banner广告
        // tryShowInterstitialAd swallows any exception, so a failure here cannot abort onCreate.
        tryShowInterstitialAd();  // 尝试展示插屏广告
        // onResume calls this again. startIntervalAd cancels any pending runnable first, so only
        // one timer remains.
        startIntervalAd();  // 启动插屏广告定时器
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The clock, both banner refreshes and the interstitial timer are all removed here, so
        // none of the repeating loops outlives the activity.
        stopClock();
        // 清理Banner自动刷新定时器
        mainHandler.removeCallbacks(mBannerRefreshRunnable);
        // 清理顶部Banner自动刷新定时器
        mainHandler.removeCallbacks(mTopBannerRefreshRunnable);
        // 停止插屏广告定时器
        cancelIntervalAd();
        // 释放倒计时管理器
        if (countdownManager != null) {
            // Released and then set to null, so the null checks in later callbacks skip it.
            countdownManager.release();
            countdownManager = null;
        }
        if (webView != null) {
            webView.destroy();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The clock and the interstitial timer stop while the screen is hidden. The banner refresh
        // runnables keep firing, because only onDestroy removes them.
        stopClock();
        // 停止插屏广告定时器
        cancelIntervalAd();
        // 倒计时继续运行，不暂停
        Log.d(TAG, "onPause - 倒计时继续运行");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 启动时钟
        startClock();
        // Re-reading the session picks up any change to the stored login while the screen was
        // hidden.
        refreshLoginState();
        // Each call sends a new banner request, and a successful show resets that banner's
        // 30-second refresh.
        loadBanner();
        loadTopBanner();
        // 启动插屏广告定时器
        startIntervalAd();
        // 倒计时继续运行，不需要重启
        Log.d(TAG, "onResume - 倒计时已在onCreate时启动");
    }

    /**
     * Looks up every view by id before starting the clock and wiring the buttons, because the
     * clock ticks write timeText and the handlers use the other views.
     */
    private void bindViews() {
        webView = findViewById(R.id.v);
        timeText = findViewById(R.id.p);
        usernameText = findViewById(R.id.q);
        viewCountText = findViewById(R.id.s);
        revenueText = findViewById(R.id.t);
        loginButton = findViewById(R.id.c);
        logoutButton = findViewById(R.id.d);
        rewardVideoButton = findViewById(R.id.g);
        countdownView = findViewById(R.id.h);
        bannerContainer = findViewById(R.id.a);
        topBannerContainer = findViewById(R.id.o);
        startClock();
        loginButton.setOnClickListener(v -> showLoginDialog());
        logoutButton.setOnClickListener(v -> {
            // Clears the stored session. refreshLoginState then swaps the buttons and resets count
            // and revenue to "--".
            LoginSession.clear(this);
            Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
            refreshLoginState();
        });
        rewardVideoButton.setOnClickListener(v -> {
            // Checks run in order: login first, then the cooldown, and only then is an ad
            // requested.
            if (TextUtils.isEmpty(LoginSession.getUsername(this))) {
                Toast.makeText(this, "请先登录后再观看激励视频", Toast.LENGTH_SHORT).show();
                showLoginDialog();
                return;
            }
            if (countdownManager != null && countdownManager.isRunning()) {
                long remainingMs = countdownManager.getRemainingMillis();
                // Rounds up to whole seconds. 1200 ms gives 2, 1000 gives 1, and any remainder
                // from 1 to 999 ms gives 1, so the toast never says 0 while the countdown still
                // runs.
                long totalSeconds = (remainingMs + 999) / 1000;
                Toast.makeText(this, "请等待 " + totalSeconds + " 秒后再观看", Toast.LENGTH_SHORT).show();
                return;
            }
            loadRewardVideo();
        });
    }

    private void updateTimeText() {
        if (timeText != null) {
            // A fresh formatter is built on every tick, using the device's default locale.
            String current = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            timeText.setText(current);
        }
    }

    /**
     * If the layout has no web view, the method returns without loading anything.
     */
    private void setupWebView() {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Every navigation is reloaded into this same WebView and reported as handled, so links
        // stay inside the page view. onBackPressed walks back through this history.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // The first page loads only after the settings and clients above are in place, so they
        // apply to it.
        webView.loadUrl("http://home.example");
    }

    /**
     * A null or empty username counts as logged out: the login button shows and both values show
     * "--". Otherwise the count is fetched once, without retry, and the revenue is fetched.
     */
    private void refreshLoginState() {
        String username = LoginSession.getUsername(this);
        if (!TextUtils.isEmpty(username)) {
            usernameText.setText(username);
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            fetchViewCount();
            fetchTotalRevenue();
        } else {
            usernameText.setText("未登录");
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            viewCountText.setText("--");
            revenueText.setText("--");
        }
    }

    private void initCountdown() {
        // The manager receives both the countdown view and the reward button. The listener set
        // below only logs.
        countdownManager = new RewardCountdownManager(this, countdownView, rewardVideoButton);
        countdownManager.setListener(new RewardCountdownManager.CountdownListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "倒计时开始");
            }
            
            @Override
            public void onCountdownTick(long remainingSeconds) {
                Log.d(TAG, "倒计时进行中，剩余: " + remainingSeconds + "秒");
            }
            
            @Override
            public void onCountdownFinish() {
                Log.d(TAG, "倒计时完成，激励视频按钮可用");
            }
        });
        // 清除countdownView中的监听器
        if (countdownView != null) {
            // Sets the view's own countdown listener to null, leaving the manager's listener as
            // the one that logs.
            countdownView.setCountdownListener(null);
        }
        Log.d(TAG, "倒计时管理器初始化完成，等待onResume启动");
        runPropertyTest();
    }
    
    /**
     * 运行倒计时功能属性测试
     */
    private void runPropertyTest() {
        // 在后台线程执行测试，避免阻塞主线程
        backgroundExecutor.submit(() -> {
            // Both checks run on the shared worker thread. Only the combined pass or fail is
            // posted back, and it is only logged.
            Log.d(TAG, "开始运行倒计时属性测试");
            
            // 执行静态检查
            boolean staticCheckPassed = PropertyTestChecker.checkStatic();
            
            // 执行运行时检查
            boolean runtimeCheckPassed = PropertyTestChecker.checkRuntime(this);
            
            // 汇总结果
            boolean allPassed = staticCheckPassed && runtimeCheckPassed;
            
            mainHandler.post(() -> {
                // 静默执行测试，只记录日志
                if (allPassed) {
                    Log.i(TAG, "倒计时功能属性测试全部通过 ✓");
                } else {
                    Log.e(TAG, "倒计时功能属性测试失败 ✗");
                }
            });
        });
    }

    /**
     * Requests both interval configs. Their callbacks restart the interstitial timer or the
     * cooldown if either is running when the values arrive.
     */
    private void loadRemoteConfig() {
        Log.d(TAG, "🚀 开始加载系统配置...");
        
        // 加载插屏广告间隔配置
        IntervalConfigManager.getInstance().loadInterstitialConfig(new IntervalConfigCallback(this));
        
        // 加载激励广告间隔配置
        IntervalConfigManager.getInstance().loadRewardConfig(new RewardIntervalConfigCallback(this));
    }
    
    /**
     * Any exception from the interstitial manager is swallowed, so the timer runnable that calls
     * this still reschedules itself.
     */
    private void tryShowInterstitialAd() {
        try {
            InterstitialAdManager.getInstance().tryShowAd(this);
        } catch (Exception e) {
            // 插屏广告显示失败，静默处理
        }
    }
    
    /**
     * Called by the timer before each show attempt and on back-exit. Exceptions are swallowed in
     * the same way.
     */
    private void preloadInterstitialAd() {
        try {
            InterstitialAdManager.getInstance().preloadWithLocalId(this);
        } catch (Exception e) {
            // 预加载失败，静默处理
        }
    }
    
    /**
     * A fresh dialog is built each time. Success re-reads the session; failure changes nothing on
     * this screen.
     */
    private void showLoginDialog() {
        LoginDialog dialog = LoginDialog.newInstance();
        dialog.setLoginCallback(new LoginDialog.LoginCallback() {
            @Override
            public void onSuccess(String message) {
                refreshLoginState();
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        dialog.show(getSupportFragmentManager(), "LoginDialog");
    }


    /**
     * Single-attempt count fetch used by refreshLoginState. fetchViewCountWithRetry repeats the
     * same request and parsing and adds retry rules.
     */
    private void fetchViewCount() {
        // The username is read on the main thread and captured by the task, so the query is for
        // the user who was logged in when the fetch started.
        String username = LoginSession.getUsername(this);
        if (TextUtils.isEmpty(username)) {
            viewCountText.setText("--");
            return;
        }
        // "..." stays until the worker posts either a number or "--".
        viewCountText.setText("..."); // 显示加载状态
        backgroundExecutor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                // Encoding keeps spaces and reserved characters in the username from breaking the
                // query string. For example, "a b" is sent as "a+b".
                String encodedUsername = URLEncoder.encode(username, "UTF-8");
                String baseUrl = "http://stats.example/api/ADRevenueData/getADRevenueData?username=";
                URL statsUrl = new URL(baseUrl + encodedUsername);
                connection = (HttpURLConnection) statsUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                
                int code = connection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                // Non-2xx responses are read from the error stream. If that stream is null, the
                // reader constructor throws and the outer catch shows "--".
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream(),
                        StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String responseText = sb.toString().trim();
                
                // 尝试解析 JSON 响应
                int adCount = -1;
                // Accepts a code of 200 with data as a number or as a digit string, e.g. data 12
                // or "12". Any other code, missing data, or a non-digit string leaves -1. A
                // decimal such as 3.9 is truncated to 3.
                try {
                    JSONObject jsonResponse = new JSONObject(responseText);
                    int status = jsonResponse.optInt("code", -1);
                    if (status == 200) {
                        Object dataValue = jsonResponse.opt("data");
                        if (dataValue instanceof Number) {
                            adCount = ((Number) dataValue).intValue();
                        } else if (dataValue != null) {
                            String dataStr = String.valueOf(dataValue).trim();
                            if (dataStr.matches("\\d+")) {
                                adCount = Integer.parseInt(dataStr);
                            }
                        }
                    }
                } catch (Exception jsonException) {
                    // 如果不是 JSON，尝试直接解析数字
                    if (responseText.matches("\\d+")) {
                        // A bare digit body such as "7" fails JSON parsing and is read here
                        // instead. Digit strings beyond int range throw and are ignored, leaving
                        // -1.
                        try {
                            adCount = Integer.parseInt(responseText);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                
                final int finalAdCount = adCount;
                mainHandler.post(() -> {
                    // -1 is the failure marker; any value of 0 or more is shown as it is.
                    if (finalAdCount >= 0) {
                        viewCountText.setText(String.valueOf(finalAdCount));
                    } else {
                        viewCountText.setText("--");
                    }
                });
            } catch (Exception exception) {
                mainHandler.post(() -> viewCountText.setText("--"));
            } finally {
                // disconnect runs on every path, including a failed stream read or a parse error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
    
    /**
     * Polls the count after an ad report, waiting for it to reach the displayed value plus one. It
     * retries every 2 s up to three times, so at most four requests are made. Failed, unparsable
     * or thrown attempts retry within the same limit.
     */
    private void fetchViewCountWithRetry(int retryCount) {
        String username = LoginSession.getUsername(this);
        if (TextUtils.isEmpty(username)) {
            viewCountText.setText("--");
            return;
        }
        
        // 记录上报前的观看次数
        String currentText = viewCountText.getText().toString();
        // The baseline is whatever the view shows now. A number gives that number; "--", "..." or
        // any other text gives -1, which makes expectedCount 0 and turns off the "not yet updated"
        // check.
        int previousCount;
        try {
            if (!currentText.equals("--") && !currentText.equals("...")) {
                previousCount = Integer.parseInt(currentText);
            } else {
                previousCount = -1;
            }
        } catch (NumberFormatException e) {
            previousCount = -1;
        }
        // 上报后期望的观看次数
        final int expectedCount = previousCount + 1;
        
        // Only the first attempt writes "...". Because that replaces the number, a retry reads
        // "..." as its baseline, gets expectedCount 0, and accepts any non-negative count it
        // receives.
        if (retryCount == 0) {
            viewCountText.setText("..."); // 首次显示加载状态
        }
        
        backgroundExecutor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                String encodedUsername = URLEncoder.encode(username, "UTF-8");
                String baseUrl = "http://stats.example/api/ADRevenueData/getADRevenueData?username=";
                URL statsUrl = new URL(baseUrl + encodedUsername);
                connection = (HttpURLConnection) statsUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                
                int code = connection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream(),
                        StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String responseText = sb.toString().trim();
                
                // 尝试解析 JSON 响应
                int adCount = -1;
                try {
                    JSONObject jsonResponse = new JSONObject(responseText);
                    int status = jsonResponse.optInt("code", -1);
                    if (status == 200) {
                        Object dataValue = jsonResponse.opt("data");
                        if (dataValue instanceof Number) {
                            adCount = ((Number) dataValue).intValue();
                        } else if (dataValue != null) {
                            String dataStr = String.valueOf(dataValue).trim();
                            if (dataStr.matches("\\d+")) {
                                adCount = Integer.parseInt(dataStr);
                            }
                        }
                    }
                } catch (Exception jsonException) {
                    // 如果不是 JSON，尝试直接解析数字
                    if (responseText.matches("\\d+")) {
                        try {
                            adCount = Integer.parseInt(responseText);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                
                final int finalAdCount = adCount;
                mainHandler.post(() -> {
                    if (finalAdCount >= 0) {
                        // 检查观看次数是否已更新
                        if (expectedCount > 0 && finalAdCount < expectedCount && retryCount < 3) {
                            // 观看次数没有更新，2秒后重试
                            Log.d(TAG, "观看次数还未更新 (当前: " + finalAdCount + ", 期望: " + expectedCount + "), 2秒后重试 (第" + (retryCount + 1) + "次)");
                            // Example: the view shows 5, so expectedCount is 6. The first reply
                            // says 5, so a retry runs 2 s later. That retry's baseline is "...",
                            // so it displays whatever count it gets.
                            mainHandler.postDelayed(() -> fetchViewCountWithRetry(retryCount + 1), 2000);
                        } else {
                            // 显示纯数字，不带后缀
                            viewCountText.setText(String.valueOf(finalAdCount));
                            // Reached when the count met expectations or the retry cap was hit.
                            // With expectedCount 0, every count is logged as updated.
                            if (finalAdCount >= expectedCount) {
                                Log.d(TAG, "观看次数已更新: " + finalAdCount);
                            } else {
                                Log.d(TAG, "达到重试上限，显示当前数量: " + finalAdCount);
                            }
                        }
                    } else {
                        // 获取失败，如果重试次数未达上限，重试
                        if (retryCount < 3) {
                            Log.d(TAG, "获取观看次数失败，2秒后重试 (第" + (retryCount + 1) + "次)");
                            // retryCount is captured per call, so each delayed attempt carries its
                            // own incremented value. Once it reaches 3, the chain ends with "--".
                            mainHandler.postDelayed(() -> fetchViewCountWithRetry(retryCount + 1), 2000);
                        } else {
                            viewCountText.setText("--");
                            Log.d(TAG, "获取观看次数失败，达到重试上限");
                        }
                    }
                });
            } catch (final Exception exception) {
                // Timeouts and I/O errors share the same 2-second, three-retry limit.
                mainHandler.post(() -> {
                    // 异常时也尝试重试
                    if (retryCount < 3) {
                        Log.d(TAG, "获取观看次数异常，2秒后重试 (第" + (retryCount + 1) + "次): " + exception.getMessage());
                        mainHandler.postDelayed(() -> fetchViewCountWithRetry(retryCount + 1), 2000);
                    } else {
                        viewCountText.setText("--");
                        Log.d(TAG, "获取观看次数异常，达到重试上限: " + exception.getMessage());
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Only code 200 with numeric data produces a value. A 404 or any other code is logged with its
     * msg, and the view shows "--".
     */
    private void fetchTotalRevenue() {
        String username = LoginSession.getUsername(this);
        if (TextUtils.isEmpty(username)) {
            revenueText.setText("--");
            return;
        }
        
        revenueText.setText("..."); // 显示加载状态
        
        backgroundExecutor.submit(() -> {
            HttpURLConnection connection = null;
            try {
                String encodedUsername = URLEncoder.encode(username, "UTF-8");
                String baseUrl = "http://stats.example/api/userDetails/getUserDetails?username=";
                URL revenueUrl = new URL(baseUrl + encodedUsername);
                connection = (HttpURLConnection) revenueUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                
                int code = connection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream(),
                        StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String responseText = sb.toString().trim();
                
                // 解析 JSON 响应
                double totalRevenue = -1;
                try {
                    JSONObject jsonResponse = new JSONObject(responseText);
                    int status = jsonResponse.optInt("code", -1);
                    
                    if (status == 200) {
                        // 成功响应，获取 data 字段
                        Object dataValue = jsonResponse.opt("data");
                        // Also excludes JSONObject.NULL, which opt returns for a JSON null.
                        // Without that check it would reach parseDouble as the text "null" and be
                        // logged as unparsable rather than empty.
                        if (dataValue != null && !JSONObject.NULL.equals(dataValue)) {
                            String dataStr = String.valueOf(dataValue).trim();
                            try {
                                // Both numbers and numeric strings go through parseDouble, so 12.5
                                // and "12.5" both give 12.5.
                                totalRevenue = Double.parseDouble(dataStr);
                                Log.d(TAG, "总收益解析成功: " + totalRevenue);
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "无法解析总收益数据: " + dataStr);
                            }
                        } else {
                            Log.w(TAG, "总收益数据为空");
                        }
                    } else if (status == 404) {
                        // 用户不存在
                        String msg = jsonResponse.optString("msg", "用户未找到");
                        Log.w(TAG, "用户不存在: " + msg);
                    } else {
                        // 其他错误
                        String msg = jsonResponse.optString("msg", "未知错误");
                        Log.w(TAG, "获取总收益失败，错误码: " + status + ", 消息: " + msg);
                    }
                } catch (Exception jsonException) {
                    Log.e(TAG, "解析总收益JSON失败: " + jsonException.getMessage() + ", 响应: " + responseText);
                }
                
                final double finalRevenue = totalRevenue;
                mainHandler.post(() -> {
                    // A negative value is treated as failure, while 0 shows as 0.00. String.format
                    // uses the default locale, so 12.346 shows as 12.35 where the decimal
                    // separator is a dot, or 12,35 where it is a comma.
                    if (finalRevenue >= 0) {
                        // 格式化显示，保留两位小数
                        revenueText.setText(String.format("%.2f", finalRevenue));
                        Log.d(TAG, "总收益显示成功: " + finalRevenue);
                    } else {
                        revenueText.setText("--");
                        Log.d(TAG, "总收益数据无效，显示默认值");
                    }
                });
                
            } catch (Exception exception) {
                Log.e(TAG, "获取总收益网络请求失败: " + exception.getMessage());
                mainHandler.post(() -> revenueText.setText("--"));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * The reward and bottom-banner ids come from string resources. The top-banner id is assigned
     * separately, in loadTopBanner.
     */
    private void initAdUnitIds() {
        // 初始化激励视频广告ID
        rewardCodeId = getResources().getString(R.string.e);
        
        // 初始化Banner广告ID
        bannerCodeId = getResources().getString(R.string.a);
        
        Log.d(TAG, "初始化广告位ID - 激励视频: " + rewardCodeId + ", Banner: " + bannerCodeId);
    }
    
    /**
     * Built once. loadBanner reuses these listeners for every request.
     */
    private void initBannerListeners() {
        bannerAdListener = new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Banner广告加载失败: code=" + code + ", message=" + message);
            }
            
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result clears the container and returns before showBannerAd, so no
                // refresh is scheduled. The same happens on onError. The 30-second cycle resumes
                // only when loadBanner is called again: from onResume, or when the reward ad
                // closes or fails.
                if (ads == null || ads.isEmpty()) {
                    Log.w(TAG, "Banner广告列表为空");
                    if (bannerContainer != null) {
                        bannerContainer.removeAllViews();
                    }
                    return;
                }
                
                // The previous ad is destroyed before the field is replaced, so only the newest ad
                // is held.
                if (bannerAd != null) {
                    bannerAd.destroy();
                }
                bannerAd = ads.get(0);
                Log.d(TAG, "Banner广告加载成功，准备展示");
                showBannerAd();
            }
        };
        
        bannerInteractionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d(TAG, "Banner广告被点击");
            }
            
            @Override
            public void onAdShow(View view, int type) {
                Log.d(TAG, "Banner广告展示回调");
            }
            
            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "Banner广告渲染失败: code=" + code + ", msg=" + msg);
            }
            
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.d(TAG, "Banner广告渲染成功: width=" + width + ", height=" + height);
            }
        };
        
        bannerDislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onCancel() {
                Log.d(TAG, "Banner广告不喜欢弹窗取消");
            }
            
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                Log.d(TAG, "Banner广告被用户关闭: position=" + position + ", value=" + value);
                // 用户选择不喜欢时，隐藏Banner
                if (bannerContainer != null) {
                    // Dismissing empties the container, but a pending refresh still reloads a
                    // banner within 30 s.
                    bannerContainer.removeAllViews();
                }
            }
            
            @Override
            public void onShow() {
                Log.d(TAG, "Banner广告不喜欢弹窗显示");
            }
        };
    }
    
    /**
     * A null container means bindViews found no such view, so nothing is requested or scheduled.
     */
    private void loadBanner() {
        if (bannerContainer == null) {
            Log.w(TAG, "Banner容器为空，无法加载Banner广告");
            return;
        }
        
        Log.d(TAG, "开始加载Banner广告，广告位ID: " + bannerCodeId);
        
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(bannerCodeId)
                .build();
        
        // A new loader is created for every request. A null loader ends the refresh cycle, just as
        // a load error does.
        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(this);
        if (adNative != null) {
            adNative.loadBannerExpressAd(adSlot, bannerAdListener);
        } else {
            Log.e(TAG, "创建Banner广告加载器失败");
        }
    }
    
    private void showBannerAd() {
        Log.d(TAG, "准备展示Banner广告");
        
        // Listeners are attached before the view is taken and added, so they also receive its
        // render callbacks.
        if (bannerAd != null && bannerContainer != null) {
            // 设置广告交互监听器
            bannerAd.setExpressInteractionListener(bannerInteractionListener);
            
            // 设置不喜欢弹窗
            bannerAd.setDislikeCallback(this, bannerDislikeCallback);
            bannerAd.uploadDislikeEvent("merged_banner_dislike");
            
            // 获取广告View并添加到容器
            View bannerView = bannerAd.getExpressAdView();
            if (bannerView != null) {
                // 清空容器并添加新的Banner广告
                bannerContainer.removeAllViews();
                // Clearing first keeps the container to a single ad view.
                bannerContainer.addView(bannerView);
                
                Log.d(TAG, "Banner广告展示成功");
            } else {
                Log.w(TAG, "Banner广告View为空");
            }
        } else {
            Log.w(TAG, "Banner广告或容器为空，无法展示 - mBannerAd: " + (bannerAd != null) + 
                  ", mBannerContainer: " + (bannerContainer != null));
        }
        
        // 设置下次自动刷新（30秒后）
        scheduleBannerRefresh();
    }
    
    /**
     * Removes any pending copy before reposting, so overlapping loads still leave exactly one
     * refresh pending.
     */
    private void scheduleBannerRefresh() {
        // 移除之前的定时刷新
        mainHandler.removeCallbacks(mBannerRefreshRunnable);
        // 设置30秒后刷新Banner广告
        mainHandler.postDelayed(mBannerRefreshRunnable, 30 * 1000);
        Log.d(TAG, "Banner自动刷新定时器已设置，30秒后刷新");
    }
    
    /**
     * Same structure as the bottom banner, with separate fields, so the two banners load, show,
     * refresh and dismiss independently.
     */
    private void initTopBannerListeners() {
        topBannerAdListener = new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "顶部Banner广告加载失败: code=" + code + ", message=" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    Log.w(TAG, "顶部Banner广告列表为空");
                    if (topBannerContainer != null) {
                        topBannerContainer.removeAllViews();
                    }
                    return;
                }

                if (topBannerAd != null) {
                    topBannerAd.destroy();
                }
                topBannerAd = ads.get(0);
                Log.d(TAG, "顶部Banner广告加载成功，准备展示");
                showTopBannerAd();
            }
        };

        topBannerInteractionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d(TAG, "顶部Banner广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.d(TAG, "顶部Banner广告展示回调");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "顶部Banner广告渲染失败: code=" + code + ", msg=" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.d(TAG, "顶部Banner广告渲染成功: width=" + width + ", height=" + height);
            }
        };

        topBannerDislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onCancel() {
                Log.d(TAG, "顶部Banner广告不喜欢弹窗取消");
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                Log.d(TAG, "顶部Banner广告被用户关闭: position=" + position + ", value=" + value);
                if (topBannerContainer != null) {
                    topBannerContainer.removeAllViews();
                }
            }

            @Override
            public void onShow() {
                Log.d(TAG, "顶部Banner广告不喜欢弹窗显示");
            }
        };
    }
    
    private void loadTopBanner() {
        if (topBannerContainer == null) {
            Log.w(TAG, "顶部Banner容器为空，无法加载顶部Banner广告");
            return;
        }

        // Assigned on every load rather than in initAdUnitIds.
        topBannerCodeId = "YOUR_TOP_BANNER_CODE_ID";
        Log.d(TAG, "开始加载顶部Banner广告，广告位ID: " + topBannerCodeId);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(topBannerCodeId)
                .build();

        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(this);
        if (adNative != null) {
            adNative.loadBannerExpressAd(adSlot, topBannerAdListener);
        } else {
            Log.e(TAG, "创建顶部Banner广告加载器失败");
        }
    }
    
    private void showTopBannerAd() {
        Log.d(TAG, "准备展示顶部Banner广告");

        if (topBannerAd != null && topBannerContainer != null) {
            topBannerAd.setExpressInteractionListener(topBannerInteractionListener);
            topBannerAd.setDislikeCallback(this, topBannerDislikeCallback);
            topBannerAd.uploadDislikeEvent("top_banner_dislike");

            View bannerView = topBannerAd.getExpressAdView();
            if (bannerView != null) {
                topBannerContainer.removeAllViews();
                topBannerContainer.addView(bannerView);
                Log.d(TAG, "顶部Banner广告展示成功");
            } else {
                Log.w(TAG, "顶部Banner广告View为空");
            }
        } else {
            Log.w(TAG, "顶部Banner广告或容器为空，无法展示 - mTopBannerAd: " + (topBannerAd != null) +
                  ", mTopBannerContainer: " + (topBannerContainer != null));
        }

        // 设置30秒后刷新顶部Banner广告
        scheduleTopBannerRefresh();
    }
    
    /**
     * Mirrors scheduleBannerRefresh with the top banner's own runnable, so the two schedules never
     * remove each other's post.
     */
    private void scheduleTopBannerRefresh() {
        // 移除之前的定时刷新
        mainHandler.removeCallbacks(mTopBannerRefreshRunnable);
        // 设置30秒后刷新顶部Banner广告
        mainHandler.postDelayed(mTopBannerRefreshRunnable, 30 * 1000);
        Log.d(TAG, "顶部Banner自动刷新定时器已设置，30秒后刷新");
    }

    private void startClock() {
        // Removing first means repeated starts, from bindViews and then onResume, leave a single
        // tick chain.
        mainHandler.removeCallbacks(mClockRunnable);
        mainHandler.post(mClockRunnable);
    }

    private void stopClock() {
        mainHandler.removeCallbacks(mClockRunnable);
    }

    /**
     * Clears the reward extras after onVideoComplete, so values from one video cannot feed the
     * next video's report.
     */
    private void resetRewardState() {
        ecpmValue = null;
        ecpmAmount = 0;
        adnName = null;
        transId = null;
        serverVerified = false;
        rewardReason = null;
    }
    
    // Reward ad methods
    private void initRewardListeners() {
        // Built fresh per request by loadRewardVideo. These listeners capture this activity and
        // write its reward fields.
        rewardVideoAdListener = new TTAdNative.RewardVideoAdListener() {
            // SDK 对同一广告先后回调加载和缓存完成，只展示一次
            private boolean shown = false;

            @Override
            public void onError(int code, String message) {
                // Resets the cooldown that loadRewardVideo started before sending the request.
                Toast.makeText(MergedProfileActivity.this, "加载失败：" + message, Toast.LENGTH_SHORT).show();
                if (countdownManager != null) {
                    Log.d(TAG, "广告加载失败，重置倒计时");
                    countdownManager.reset();
                }
            }
            
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if (shown) {
                    return;
                }
                shown = true;
                rewardVideoAd = ad;
                showRewardVideo();
            }
            
            // The no-argument cached callback does nothing. The overload that receives the ad
            // handles display.
            @Override
            public void onRewardVideoCached() {
            }
            
            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                if (shown) {
                    return;
                }
                shown = true;
                rewardVideoAd = ad;
                showRewardVideo();
            }
        };
        
        rewardInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdClose() {
                // Dropping the reference means a later showRewardVideo sees null. Reloading the
                // bottom banner also restarts its 30-second cycle.
                rewardVideoAd = null;
                loadBanner();
            }
            
            @Override
            public void onVideoComplete() {
                Log.d(TAG, "视频播放完成，倒计时已在点击时启动");
                // Tries the show-time eCPM first. If onRewardArrived has already reported,
                // reportEcpm returns at its first check.
                reportEcpm("merged_onVideoComplete");
                if (!reported && (ecpmAmount > 0 || !TextUtils.isEmpty(ecpmValue))) {
                    double amount = ecpmAmount;
                    if (amount <= 0 && !TextUtils.isEmpty(ecpmValue)) {
                        try {
                            amount = Double.parseDouble(ecpmValue) / 100000;
                        } catch (Exception ignored) {
                        }
                    }
                    reportAdRevenue("merged_onVideoComplete_fallback", ecpmValue, amount, adnName, transId, serverVerified, TextUtils.isEmpty(rewardReason) ? "fallback_extra" : rewardReason);
                }
                // The fields are cleared only after the reporting attempts above have read them.
                resetRewardState();
            }
            
            @Override
            public void onVideoError() {
                // A playback error resets the cooldown, then drops the ad and reloads the bottom
                // banner, as on close.
                if (countdownManager != null) {
                    Log.d(TAG, "视频播放出错，重置倒计时");
                    countdownManager.reset();
                }
                rewardVideoAd = null;
                loadBanner();
            }
            
            @Override
            public void onAdShow() {
            }
            
            @Override
            public void onAdVideoBarClick() {
            }
            
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            }
            
            @Override
            public void onSkippedVideo() {
            }
            
            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // All extras handling lives in handleRewardArrived.
                handleRewardArrived(isRewardValid, extraInfo);
            }
        };
    }

    private void loadRewardVideo() {
        // 用户点击观看激励视频时，立即启动倒计时（无论是否有广告返回）
        if (countdownManager != null) {
            Log.d(TAG, "🎬 用户点击观看激励视频，立即开始倒计时");
            // The cooldown starts before the request, whether or not an ad comes back. onError,
            // onVideoError and a missing ad in showRewardVideo each reset it.
            countdownManager.reset();  // 重置状态，允许重新开始
            countdownManager.onRewardVideoCompleted();  // 立即开始倒计时
        }
        
        // A new video gets a fresh report slot and refresh guard.
        reported = false;
        refreshInFlight = false;
        
        // 重置奖励状态
        ecpmValue = null;
        // These are the same fields resetRewardState clears, so handleRewardArrived starts from
        // empty values.
        ecpmAmount = 0;
        adnName = null;
        transId = null;
        serverVerified = false;
        rewardReason = null;
        
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardCodeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        TTAdNative adNative = AdSdkManager.getInstance().createAdNative(this);
        // Listeners are rebuilt just before the request, so the load listener's shown flag starts
        // false for this ad.
        initRewardListeners();
        // With a null loader nothing is requested, and the cooldown started above is left as it
        // is.
        if (adNative != null) {
            adNative.loadRewardVideoAd(adSlot, rewardVideoAdListener);
        }
    }

    private void showRewardVideo() {
        // Resets the cooldown that loadRewardVideo started when there is no ad to show.
        if (rewardVideoAd == null) {
            Toast.makeText(this, "请稍候，广告尚未加载完成", Toast.LENGTH_SHORT).show();
            // 广告加载失败时重置倒计时
            if (countdownManager != null) {
                Log.d(TAG, "广告未加载完成，重置倒计时");
                countdownManager.reset();
            }
            return;
        }
        // The interaction listener is attached before the ad is shown, so close, complete, error
        // and reward callbacks reach this activity.
        rewardVideoAd.setRewardAdInteractionListener(rewardInteractionListener);
        rewardVideoAd.showRewardVideoAd(this);
    }

    /**
     * Turns the SDK's reward extras into report arguments, reports once, then keeps the values in
     * fields for onVideoComplete.
     */
    private void handleRewardArrived(boolean isRewardValid, Bundle extraInfo) {
        if (extraInfo == null) {
            if (!reported) {
                // With no extras, the report still goes out with ecpm "0" (amount 0), placeholder
                // ADN and transaction id, and a reason that reflects validity.
                reportAdRevenue("merged_onRewardArrived_no_extra", "0", 0, "未知ADN", "N/A", false, isRewardValid ? "success_no_extra" : "invalid_no_extra");
            }
            return;
        }
        final String localEcpmValue;
        // ecpm may arrive as a string or a number. The number 1500 becomes "1500.0", which becomes
        // 0.015 after the division below. Any other type gives null.
        if (extraInfo.containsKey("ecpm")) {
            Object val = extraInfo.get("ecpm");
            if (val instanceof String) {
                localEcpmValue = (String) val;
            } else if (val instanceof Number) {
                localEcpmValue = String.valueOf(((Number) val).doubleValue());
            } else {
                localEcpmValue = null;
            }
        } else {
            localEcpmValue = null;
        }
        // getString with a default also covers a key that is present but holds null.
        final String localAdnName = extraInfo.containsKey("adnName")
                ? extraInfo.getString("adnName", "未知ADN")
                : "未知ADN";
        final String localTransId = extraInfo.containsKey("transId")
                ? extraInfo.getString("transId", "N/A")
                : "N/A";
        final boolean localServerVerified;
        // A Boolean is taken directly. Any other value is compared as text, so "TRUE" gives true
        // and "1" gives false.
        if (extraInfo.containsKey("isGroMoreServerSideVerify")) {
            Object val = extraInfo.get("isGroMoreServerSideVerify");
            if (val instanceof Boolean) {
                localServerVerified = (Boolean) val;
            } else if (val != null) {
                localServerVerified = "true".equalsIgnoreCase(String.valueOf(val));
            } else {
                localServerVerified = false;
            }
        } else {
            localServerVerified = false;
        }
        // A non-null reason in the extras overrides the success or invalid default.
        String localRewardReason = isRewardValid ? "success" : "invalid";
        if (extraInfo.containsKey("reason")) {
            Object val = extraInfo.get("reason");
            if (val != null) {
                localRewardReason = val.toString();
            }
        }
        double localEcpmAmount;
        if (!TextUtils.isEmpty(localEcpmValue)) {
            try {
                // Example: "250000" gives 2.5. A non-numeric string gives 0.
                localEcpmAmount = Double.parseDouble(localEcpmValue) / 100000;
            } catch (Exception ignored) {
                localEcpmAmount = 0;
            }
        } else {
            localEcpmAmount = 0;
        }
        // Reporting happens before the fields are copied, and reportAdRevenue sets reported, so
        // onVideoComplete's reportEcpm then returns early.
        reportAdRevenue("merged_onRewardArrived_extra", localEcpmValue, localEcpmAmount, localAdnName, localTransId, localServerVerified,localRewardReason);
        ecpmValue = localEcpmValue;
        ecpmAmount = localEcpmAmount;
        adnName = localAdnName;
        transId = localTransId;
        serverVerified = localServerVerified;
        rewardReason = localRewardReason;
        
        // 奖励有效时仅记录日志
        if (isRewardValid) {
            Log.d(TAG, "onRewardArrived - 奖励有效，倒计时已在点击时启动");
            // 不需要在这里启动倒计时，已在点击按钮时启动
        }
    }

    /**
     * Reads the eCPM the mediation manager recorded for the shown ad. It returns without reporting
     * if any piece is null, empty or unparsable.
     */
    private void reportEcpm(final String source) {
        if (reported) {
            return;
        }
        if (rewardVideoAd == null || rewardVideoAd.getMediationManager() == null) {
            return;
        }
        MediationAdEcpmInfo ecpmInfo = rewardVideoAd.getMediationManager().getShowEcpm();
        if (ecpmInfo == null) {
            return;
        }
        final String ecpmValue = ecpmInfo.getEcpm();
        if (TextUtils.isEmpty(ecpmValue)) {
            return;
        }
        final double amount;
        try {
            amount = Double.parseDouble(ecpmValue) / 100000;
        } catch (Exception exception) {
            return;
        }
        // The custom SDK name is preferred over the plain SDK name, and the request id is passed
        // as the transaction id.
        final String adnName = ecpmInfo.getCustomSdkName() != null ? ecpmInfo.getCustomSdkName() : ecpmInfo.getSdkName();
        reportAdRevenue(source, ecpmValue, amount, adnName, ecpmInfo.getRequestId(), false, "client_show_ecpm");
    }

    /**
     * The single path for revenue data. It stores the eCPM locally, starts the network report,
     * then sets reported so every later caller for this video stops at the top.
     */
    private void reportAdRevenue(final String source, final String ecpmValue, final double amount, final String adnName, final String transId, final boolean serverVerified, final String rewardReason) {
        if (reported) {
            Log.i("TMe_Demo", source + " - 已经上报过，跳过");
            return;
        }
        String finalAdnName = TextUtils.isEmpty(adnName) ? "未知ADN" : adnName;
        String finalTransId = TextUtils.isEmpty(transId) ? "N/A" : transId;
        String finalEcpmValue = ecpmValue;
        double finalAmount = amount;
        // When the ecpm string parses, its value divided by 100000 replaces the amount passed in:
        // "1500" gives 0.015 whatever amount was given. An unparsable string keeps the passed
        // amount.
        if (!TextUtils.isEmpty(ecpmValue)) {
            try {
                finalAmount = Double.parseDouble(ecpmValue) / 100000;
            } catch (Exception ignored) {
            }
        } else {
            // With no string, one is rebuilt from the amount, so 0.015 becomes "1500" and 0
            // becomes "0".
            finalEcpmValue = String.valueOf(Math.round(finalAmount * 100000));
        }
        try {
            // A storage failure is logged but does not stop the network report below.
            EcpmStore.saveEcpm(this, finalEcpmValue);
            EcpmStore.saveEcpmRecord(this, finalAdnName, finalEcpmValue, finalTransId);
        } catch (Exception exception) {
            Log.e("TMe_Demo", source + " - 存储 eCPM 数据失败: " + exception.getMessage(), exception);
        }
        // The username is read at report time, and an empty reason is replaced by the source tag.
        // The callback refreshes count and revenue on the main thread.
        AdReporter.report(LoginSession.getUsername(this), finalAdnName, finalAmount, finalTransId, serverVerified, TextUtils.isEmpty(rewardReason) ? source : rewardReason, new AdReportCallback(this));
        // Set as soon as the report is started, not when it succeeds, so a failed report is not
        // retried for this video.
        reported = true;
    }
    
    @Override
    public void onBackPressed() {
        // Back walks the web history first. Only when there is no history left does it preload an
        // interstitial and leave.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // 用户返回时，预加载插屏广告
            preloadInterstitialAd();
            super.onBackPressed();
        }
    }
    
    // ===== 插屏广告定时器 =====
    /**
     * 启动插屏广告定时器（间隔可配置）
     */
    private void startIntervalAd() {
        // Created lazily and kept, so later restarts reuse the same handler.
        if (intervalHandler == null) {
            intervalHandler = new Handler(Looper.getMainLooper());
        }
        
        // 先取消之前的定时器（如果存在）
        cancelIntervalAd();
        
        // 创建新的定时器Runnable
        intervalRunnable = new Runnable() {
            // Each run preloads, tries to show, and reschedules with the interval read at that
            // moment. A changed config therefore applies from the next cycle even without a
            // restart.
            @Override
            public void run() {
                Log.d(TAG, "⏰ 插屏广告定时器触发，当前间隔: " + 
                         (IntervalConfigManager.getInstance().getInterstitialInterval() / 1000) + "秒");
                
                // 预加载插屏广告
                preloadInterstitialAd();
                
                // 尝试显示插屏广告
                tryShowInterstitialAd();
                
                // 重新安排下一次定时器
                if (intervalHandler != null) {
                    // 每次执行时重新获取最新的间隔配置
                    long nextInterval = IntervalConfigManager.getInstance().getInterstitialInterval();
                    intervalHandler.postDelayed(this, nextInterval);
                    Log.d(TAG, "⏱️ 下次插屏广告将在 " + (nextInterval / 1000) + "秒后触发");
                }
            }
        };
        
        // 获取当前配置的间隔时间并启动
        long startInterval = IntervalConfigManager.getInstance().getInterstitialInterval();
        // The first fire waits a full interval. The immediate attempt at startup comes from
        // onCreate's own tryShowInterstitialAd call.
        intervalHandler.postDelayed(intervalRunnable, startInterval);
        Log.i(TAG, "🎬 插全屏广告定时器已启动，间隔时间: " + (startInterval / 1000) + "秒 (" + startInterval + "毫秒)");
    }
    
    /**
     * 取消插屏广告定时器
     */
    private void cancelIntervalAd() {
        // Does nothing before the first start or after an earlier cancel. Setting the runnable to
        // null is what IntervalConfigCallback reads as stopped.
        if (intervalRunnable != null && intervalHandler != null) {
            intervalHandler.removeCallbacks(intervalRunnable);
            intervalRunnable = null;
            Log.d(TAG, "插全屏广告定时器已停止");
        }
    }
    
}
