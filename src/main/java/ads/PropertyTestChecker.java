/*
 * Checks the reward countdown rules against RewardStorage: first fixed duration and formatting
 * cases, then the counts and times it has recorded on this device.
 */
package ads;

import android.content.Context;

import java.util.Map;

/**
 * 倒计时功能属性检查
 */
public class PropertyTestChecker {

    /** RewardStorage 的时长和文字规则 */
    public static boolean checkStatic() {
        // These are worked cases of rounding up: 1 ms shows as a whole second, and 60_001 ms shows
        // as 61 seconds, 01:01.
        return RewardStorage.getDefaultCountdownMillis() > 0
                && RewardStorage.formatRemaining(0).equals("00:00")
                && RewardStorage.formatRemaining(1).equals("00:01")
                && RewardStorage.formatRemaining(60_000).equals("01:00")
                && RewardStorage.formatRemaining(60_001).equals("01:01");
    }

    /** 本机记录读回一致：次数和时间同有同无，时间不晚于现在，完成的倒计时不多于开始的倒计时 */
    public static boolean checkRuntime(Context context) {
        Map<String, ?> recorded = RewardStorage.recorded(context);
        long now = System.currentTimeMillis();
        for (String event : new String[] {RewardStorage.REWARD_COMPLETED, RewardStorage.COUNTDOWN_FINISHED,
                RewardStorage.COUNTDOWN_RESET}) {
            long at = number(recorded.get(event + "_at"));
            if ((number(recorded.get(event)) > 0) != (at > 0) || at > now) {
                return false;
            }
        }
        // Every finish must follow a completion, e.g. 1 finished against 2 completed passes.
        return number(recorded.get(RewardStorage.COUNTDOWN_FINISHED))
                <= number(recorded.get(RewardStorage.REWARD_COMPLETED));
    }

    private static long number(Object value) {
        // Counts are ints and times are longs; a missing key reads as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
