/*
 * Holds the interstitial and reward ad intervals in milliseconds and refreshes each one from the
 * backend's system config on one background thread. Both start at 60 seconds. A load stores a
 * value only when the reply has code 200 and a positive data field, so a failed load keeps the
 * last good value. The fields are volatile because the worker writes them while other threads read
 * them.
 */
package ads;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import org.json.JSONObject;

/**
 * 广告间隔配置：从后端加载插屏和激励广告的间隔（秒），加载成功前使用默认值，失败时保留上次的值
 */
public class IntervalConfigManager {

    public interface IntervalConfigListener {
        void onSuccess(long intervalMs);
        void onError(String error);
    }

    private static final long DEFAULT_INTERSTITIAL_INTERVAL = 60_000L;
    private static final long DEFAULT_REWARD_INTERVAL = 60_000L;
    private static IntervalConfigManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile long interstitialInterval = DEFAULT_INTERSTITIAL_INTERVAL;
    private volatile long rewardInterval = DEFAULT_REWARD_INTERVAL;

    private IntervalConfigManager() {}

    public static synchronized IntervalConfigManager getInstance() {
        if (instance == null) {
            instance = new IntervalConfigManager();
        }
        return instance;
    }

    /** 插屏广告间隔（毫秒） */
    public long getInterstitialInterval() {
        return interstitialInterval;
    }

    /** 激励广告间隔（毫秒） */
    public long getRewardInterval() {
        return rewardInterval;
    }

    public void loadInterstitialConfig(IntervalConfigListener listener) {
        load("interstitial_interval", ms -> interstitialInterval = ms, listener);
    }

    public void loadRewardConfig(IntervalConfigListener listener) {
        load("reward_interval", ms -> rewardInterval = ms, listener);
    }

    private void load(String key, LongConsumer store, IntervalConfigListener listener) {
        executor.submit(() -> {
            try {
                JSONObject response = Backend.call("/api/systemConfig/getSystemConfig?key=" + key, null);
                // A missing code or data field, or any code other than 200, becomes -1, so every
                // such reply takes the failure path below.
                long seconds = response.optInt("code", -1) == 200 ? response.optLong("data", -1) : -1;
                if (seconds <= 0) {
                    throw new IllegalStateException(response.optString("msg", "配置无效"));
                }
                // The value is stored before the listener runs, so a listener that reads the
                // getters sees it already; e.g. data 5 stores 5000.
                store.accept(seconds * 1000);
                listener.onSuccess(seconds * 1000);
            } catch (Exception e) {
                Log.w("IntervalConfigManager", "加载配置失败: " + key + ", " + e.getMessage());
                listener.onError(String.valueOf(e.getMessage()));
            }
        });
    }
}
