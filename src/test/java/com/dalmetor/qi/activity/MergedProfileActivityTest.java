/*
 * Drives MergedProfileActivity under Robolectric through its login dialog, reward countdown and
 * reward button, served interval config, banners, web view and back handling. Each test opens the
 * activity afresh and lets the main looper run. Anything that goes through the backend on
 * background threads is waited for with await. Timer-driven behaviour is moved on with idleFor,
 * usually by the reward interval plus one second.
 */
package com.dalmetor.qi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.dalmetor.qi.AppTestBase;
import com.dalmetor.qi.R;
import com.dalmetor.qi.dialog.LoginDialog;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ads.IntervalConfigManager;
import ads.LoginSession;
import ads.RewardStorage;

public class MergedProfileActivityTest extends AppTestBase {

    private static MergedProfileActivity open() {
        MergedProfileActivity activity = Robolectric.buildActivity(MergedProfileActivity.class).setup().get();
        // Lets the work posted during create, start and resume run before the test looks at any
        // view.
        idle();
        return activity;
    }

    private static boolean logged(String tag, String message) {
        return logCount(tag, message) > 0;
    }

    private static long rewardInterval() {
        return IntervalConfigManager.getInstance().getRewardInterval();
    }

    @Test
    public void clockAdvancesEverySecond() throws Exception {
        MergedProfileActivity activity = open();
        String before = text(activity, R.id.p);
        assertFalse(before.isEmpty());
        Thread.sleep(1000); // the clock reads the wall clock
        // Runs the delayed update that one second of looper time releases; the real sleep alone
        // would not run it.
        idleFor(1000);
        assertNotEquals(before, text(activity, R.id.p));
    }

    @Test
    public void loginRefusesEmptyNameAndShowsTheUserWithStats() throws Exception {
        MergedProfileActivity activity = open();
        activity.findViewById(R.id.c).performClick();
        idle();
        LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        ViewGroup form = (ViewGroup) dialog.requireView();
        // Child 1 is the dialog's button and child 0 its input, in the order LoginDialog adds
        // them. The input is still empty at this point.
        form.getChildAt(1).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(LoginSession.getUsername(activity));

        String user = newUser();
        ((EditText) form.getChildAt(0)).setText(user);
        form.getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertEquals(user, text(activity, R.id.q));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.d).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.c).getVisibility());
        // A user the backend has never seen: no views today, and its revenue answer is a 404.
        await(() -> text(activity, R.id.s).equals("0") && text(activity, R.id.t).equals("--"));
    }

    @Test
    public void logoutClearsSessionAndStats() {
        // Logging in before open means the activity starts logged in. The checks right after the
        // click need no idle, so logout takes effect within the click.
        login(newUser());
        MergedProfileActivity activity = open();
        activity.findViewById(R.id.d).performClick();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertNull(LoginSession.getUsername(activity));
        assertEquals("未登录", text(activity, R.id.q));
        assertEquals("--", text(activity, R.id.s));
        assertEquals("--", text(activity, R.id.t));
    }

    @Test
    public void rewardButtonNeedsLoginThenWaitsForCountdown() {
        MergedProfileActivity activity = open();
        activity.findViewById(R.id.g).performClick();
        idle();
        assertEquals("请先登录后再观看激励视频", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoginDialog"));

        // Saving the name directly is enough for the click's login check. The countdown started at
        // open is still running, so the click gets the wait toast, e.g. 请等待 60 秒后再观看 for the
        // 60-second default.
        login(newUser());
        // performClick calls the listener even though the countdown has the button disabled.
        activity.findViewById(R.id.g).performClick();
        assertEquals("请等待 " + rewardInterval() / 1000 + " 秒后再观看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardVideoReportsRevenueAndRefreshesStats() throws Exception {
        login(newUser());
        MergedProfileActivity activity = open();
        // The first stats answer, 0, must arrive before the reward raises it to 1.
        await(() -> text(activity, R.id.s).equals("0"));
        // Ends the countdown started at open, so the button is enabled for the click.
        idleFor(rewardInterval() + 1000);
        Button reward = activity.findViewById(R.id.g);
        reward.performClick();
        assertFalse(reward.isEnabled());
        // The stand-in's ad carries an eCPM of 150000, 1.5 yuan.
        await(() -> text(activity, R.id.s).equals("1") && text(activity, R.id.t).equals("1.50"));
        assertEquals(1, logCount("TTAdSdk", "showRewardVideoAd"));
    }

    @Test
    public void countdownDisablesRewardButtonUntilItEnds() {
        MergedProfileActivity activity = open();
        Button reward = activity.findViewById(R.id.g);
        assertFalse(reward.isEnabled());
        // Right after open the button shows the full interval, e.g. 01:00 for 60 000 ms.
        assertEquals(RewardStorage.formatRemaining(rewardInterval()), reward.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.h).getVisibility());
        // The extra second covers the last tick of the countdown.
        idleFor(rewardInterval() + 1000);
        assertTrue(reward.isEnabled());
        assertEquals("🎬 视频奖励", reward.getText().toString());
    }

    @Test
    public void servedIntervalsRestartTimersAndFailedLoadKeepsThem() throws Exception {
        // These set the config the backend serves during this test: 5 seconds for the reward
        // interval and 7 for the interstitial.
        System.setProperty("stats.config.reward_interval", "5");
        System.setProperty("stats.config.interstitial_interval", "7");
        MergedProfileActivity activity = open();
        // The served value arrives after open, so the countdown restarts from 5000 ms, which
        // formatRemaining shows as 00:05.
        await(() -> text(activity, R.id.g).equals("00:05"));
        // Clearing the log leaves only the messages from the next seven seconds of looper time.
        ShadowLog.clear();
        idleFor(7000);
        assertTrue(logged("MergedProfileActivity", "插屏广告定时器触发，当前间隔: 7秒"));

        // Without this property, the next load gets no valid interval and fails.
        System.clearProperty("stats.config.reward_interval");
        AtomicReference<String> error = new AtomicReference<>();
        IntervalConfigManager.getInstance().loadRewardConfig(new IntervalConfigManager.IntervalConfigListener() {
            @Override
            public void onSuccess(long intervalMs) {
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });
        await(() -> error.get() != null);
        // The failed load stored nothing, so the 5-second value from the earlier load remains.
        assertEquals(5000, rewardInterval());
    }

    @Test
    public void interstitialIsShownOnceOnOpen() {
        open();
        assertEquals(1, logCount("InterstitialFullAd", "插全屏广告展示"));
    }

    @Test
    public void bannersShowDislikeEmptiesAndRefreshRefills() {
        MergedProfileActivity activity = open();
        ViewGroup bottom = activity.findViewById(R.id.a);
        ViewGroup top = activity.findViewById(R.id.o);
        assertEquals(1, bottom.getChildCount());
        assertEquals(1, top.getChildCount());
        // The click must empty that container, and 30 seconds of looper time must refill it with
        // one child.
        bottom.getChildAt(0).performClick();
        assertEquals(0, bottom.getChildCount());
        idleFor(30_000);
        assertEquals(1, bottom.getChildCount());
    }

    @Test
    public void webViewLoadsHomePageAndBackGoesBackBeforeLeaving() {
        MergedProfileActivity activity = open();
        WebView webView = activity.findViewById(R.id.v);
        assertEquals("http://home.example", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: the home page, then a followed link.
        shadowOf(webView).pushEntryToHistory("http://home.example");
        shadowOf(webView).pushEntryToHistory("http://home.example/news");
        activity.onBackPressed();
        // The first back goes back a page in the web view and does not finish the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no page to go back to, back leaves and preloads an interstitial.
        activity.onBackPressed();
        // The second back finishes the activity and starts an interstitial load, which shows up in
        // its log.
        assertTrue(activity.isFinishing());
        assertTrue(logged("InterstitialFullAd", "开始加载插全屏广告，"));
    }

    @Test
    public void selfCheckPassesAndIsLogged() throws Exception {
        open();
        // The log is polled with await rather than checked once, so a log written after open
        // returns still counts.
        await(() -> logged("MergedProfileActivity", "倒计时功能属性测试全部通过"));
    }
}
