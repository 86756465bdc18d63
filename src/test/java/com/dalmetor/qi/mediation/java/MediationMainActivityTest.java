/*
 * Drives MediationMainActivity through what it shows on open, the reward video that needs a login,
 * the switch to the profile screen and back releasing a waiting interstitial. The reward video
 * reports revenue once and then shows today's count from the backend. Backend counts are read with
 * backendTodayCount and waited for with await, because reports travel through background threads.
 */
package com.dalmetor.qi.mediation.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.FrameLayout;

import com.dalmetor.qi.AppTestBase;
import com.dalmetor.qi.R;
import com.dalmetor.qi.activity.MergedProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ads.AdReporter;
import ads.InterstitialAdManager;
import sdk.AdSdkManager;

public class MediationMainActivityTest extends AppTestBase {

    private static MediationMainActivity open() {
        MediationMainActivity activity = Robolectric.buildActivity(MediationMainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void openShowsVersionBannerAndHomeTab() {
        MediationMainActivity activity = open();
        assertEquals(activity.getString(R.string.sdk_version_format, AdSdkManager.getInstance().getSDKVersion()),
                text(activity, R.id.tv_version));
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.banner_container)).getChildCount());
        assertTrue(activity.findViewById(R.id.tab_home).isSelected());
    }

    @Test
    public void rewardVideoNeedsLoginThenReportsOnceAndShowsTodayCount() throws Exception {
        MediationMainActivity activity = open();
        activity.rewardButton.performClick();
        assertEquals("请先登录后再观看激励视频", ShadowToast.getTextOfLatestToast());

        String user = newUser();
        login(user);
        activity.rewardButton.performClick();
        // The loading label is set within the click itself, before any idle.
        assertEquals("加载中...", activity.rewardButton.getText().toString());
        idle();
        await(() -> backendTodayCount(user) == 1);
        // Read straight from the ecpm_store preferences under last_ecpm, so renaming either one
        // breaks this test. 150000 is the eCPM that AppTestBase sets for the SDK.
        assertEquals("150000", activity.getSharedPreferences("ecpm_store", Context.MODE_PRIVATE).getString("last_ecpm", null));
        // The ad is loaded and then cached: it is shown once, and its show eCPM is what is reported.
        assertEquals(1, logCount("TTAdSdk", "showRewardVideoAd"));
        assertEquals(1, logCount("TMe_Demo", "reason=client_show_ecpm"));
        idleFor(1000);
        String expected = activity.getString(R.string.reward_button_text) + "（今日：1）";
        // The label adds today's backend count to the plain reward text, e.g. （今日：1） after one
        // report.
        await(() -> expected.equals(activity.rewardButton.getText().toString()));
        // The count is still 1 after the label updated, so the flow reported only once.
        assertEquals(1, backendTodayCount(user));
    }

    @Test
    public void resumeShowsTodayCountFromBackend() throws Exception {
        String user = newUser();
        login(user);
        // Reported directly, so the count already exists before the activity opens and has to be
        // fetched on resume.
        AdReporter.report(user, "adn", 0.5, "t1", false, "test");
        await(() -> backendTodayCount(user) == 1);
        MediationMainActivity activity = open();
        String expected = activity.getString(R.string.reward_button_text) + "（今日：1）";
        await(() -> expected.equals(activity.rewardButton.getText().toString()));
    }

    @Test
    public void profileTabOpensProfileAndClosesHome() {
        MediationMainActivity activity = open();
        activity.findViewById(R.id.tab_profile).performClick();
        assertEquals(MergedProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Switching to the profile tab also finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReleasesTheWaitingInterstitial() {
        MediationMainActivity activity = open();
        // idle lets the preload finish so that an ad is waiting; after back, tryShowAd finds none,
        // which shows that back released it.
        InterstitialAdManager.getInstance().preloadWithLocalId(activity);
        idle();
        activity.onBackPressed();
        assertFalse(InterstitialAdManager.getInstance().tryShowAd(activity));
    }
}
