/*
 * Counts three reward countdown events in the reward_storage preferences. For each event it keeps
 * a count under the event name and the latest time under the name plus _at. It also supplies the
 * countdown length, taken from the reward interval config, and the remaining-time text.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Map;

/**
 * 激励视频倒计时记录：每个事件的次数和最近时间，以及倒计时时长和剩余时间文字
 */
public class RewardStorage {
    private static final String PREFS = "reward_storage";
    static final String REWARD_COMPLETED = "reward_completed";
    static final String COUNTDOWN_FINISHED = "countdown_finished";
    static final String COUNTDOWN_RESET = "countdown_reset";

    public static void recordRewardCompleted(Context context) {
        record(context, REWARD_COMPLETED);
    }

    public static void recordCountdownFinished(Context context) {
        record(context, COUNTDOWN_FINISHED);
    }

    public static void recordCountdownReset(Context context) {
        record(context, COUNTDOWN_RESET);
    }

    /** One consistent copy of what was recorded: each event's count, and its last time under event + "_at". */
    static Map<String, ?> recorded(Context context) {
        return prefs(context).getAll();
    }

    /** 倒计时时长：激励广告间隔配置 */
    public static long getDefaultCountdownMillis() {
        // This is 60 seconds until a reward interval load from the backend succeeds.
        return IntervalConfigManager.getInstance().getRewardInterval();
    }

    /** 剩余时间文字 mm:ss，不足一秒按一秒计 */
    public static String formatRemaining(long remainingMillis) {
        // Adding 999 rounds up, e.g. 1 ms gives 1 s and 60_001 ms gives 61 s, 01:01. Minutes are
        // not capped, so 6_000_000 ms gives 100:00.
        long seconds = (remainingMillis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static void record(Context context, String event) {
        SharedPreferences prefs = prefs(context);
        // The count and the time go into one edit, so they are applied together.
        prefs.edit()
                .putInt(event, prefs.getInt(event, 0) + 1)
                .putLong(event + "_at", System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
