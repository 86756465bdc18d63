/*
 * Tests the interstitial manager's rule of one load and one show. Also tests how the reward
 * countdown drives a button and records its steps to RewardStorage. The countdown tests move the
 * main looper's clock past the reward interval and then read back the recorded counts.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.dalmetor.qi.AppTestBase;
import com.dalmetor.qi.mediation.java.MediationMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AdRulesTest extends AppTestBase {

    @Test
    public void interstitialIsRequestedOnceAndShownOnce() {
        Activity activity = Robolectric.buildActivity(MediationMainActivity.class).setup().get();
        InterstitialAdManager manager = InterstitialAdManager.getInstance();
        manager.preloadWithLocalId(activity);
        manager.preloadWithLocalId(activity); // in flight
        idle();
        manager.preloadWithLocalId(activity); // waiting to be shown
        // Three calls give one load log: neither a load in flight nor a loaded ad that is waiting
        // starts another load.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialFullAd").stream()
                .filter(log -> log.msg.startsWith("开始加载插全屏广告，")).count());
        assertTrue(manager.tryShowAd(activity));
        // Showing uses up the loaded ad, so a second show without a new load fails.
        assertFalse(manager.tryShowAd(activity));
    }

    @Test
    public void countdownRecordsEachStepAndResetEnablesButton() {
        Context context = RuntimeEnvironment.getApplication();
        Button button = new Button(context);
        RewardCountdownManager manager = new RewardCountdownManager(context, null, button);
        // The countdown starts at once and disables the button.
        manager.onRewardVideoCompleted();
        assertFalse(button.isEnabled());
        manager.reset();
        assertTrue(button.isEnabled());
        assertEquals("🎬 视频奖励", button.getText().toString());
        manager.onRewardVideoCompleted();
        // The extra second lets the last tick run. Only this second countdown finishes, because
        // the first one was reset.
        idleFor(IntervalConfigManager.getInstance().getRewardInterval() + 1000);
        Map<String, ?> recorded = RewardStorage.recorded(context);
        // Counts are stored with putInt, so they read back as Integer and equal these boxed
        // literals.
        assertEquals(2, recorded.get(RewardStorage.REWARD_COMPLETED));
        assertEquals(1, recorded.get(RewardStorage.COUNTDOWN_RESET));
        assertEquals(1, recorded.get(RewardStorage.COUNTDOWN_FINISHED));
        assertTrue(PropertyTestChecker.checkStatic() && PropertyTestChecker.checkRuntime(context));
    }

    @Test
    public void releaseStopsTheCountdownWithoutRecording() {
        Context context = RuntimeEnvironment.getApplication();
        Button button = new Button(context);
        RewardCountdownManager manager = new RewardCountdownManager(context, null, button);
        manager.onRewardVideoCompleted();
        // The map is copied, so the comparison uses the values as they were before release.
        Map<String, ?> before = new HashMap<>(RewardStorage.recorded(context));
        manager.release();
        idleFor(IntervalConfigManager.getInstance().getRewardInterval() + 1000);
        assertEquals(before, RewardStorage.recorded(context));
        assertFalse(button.isEnabled());
    }
}
