/*
 * Runs a cooldown after a rewarded video completes, showing the remaining time as the reward
 * button's text and keeping the button disabled until the time runs out. onRewardVideoCompleted
 * records the completion in RewardStorage, takes the default duration from it and starts a
 * CountDownTimer that ticks each second. Each tick stores the remaining time, reformats the button
 * text through RewardStorage and notifies the listener. Finishing or resetting clears the state,
 * records the event in RewardStorage and re-enables the button. The CountdownView given to the
 * constructor is hidden and reset at every step, so only the button shows the countdown.
 */
package ads;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dalmetor.qi.view.CountdownView;

/**
 * 奖励视频倒计时管理器
 * 专门处理激励视频和倒计时相关的逻辑
 */
public class RewardCountdownManager {
    
    /**
     * Used only as the argument to the RewardStorage recording calls.
     */
    private Context context;
    private CountdownView countdownView;
    private Button rewardButton;
    /**
     * Replaced on each start; reset and release cancel it and set it to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set by startCountdown and cleared by onFinished and reset; release cancels the timer but
     * leaves this flag unchanged.
     */
    private boolean running = false;
    /**
     * Updated only at start and on each tick, so between ticks it can lag the real remaining time
     * by up to one second.
     */
    private long remainingMillis = 0L;
    
    // 倒计时状态监听器
    public interface CountdownListener {
        void onStart();
        void onCountdownFinish();
        /**
         * Seconds are truncated: 59,500 ms remaining arrives as 59.
         */
        void onCountdownTick(long seconds);
    }
    
    private CountdownListener listener;
    
    public RewardCountdownManager(Context context, CountdownView countdownView, Button rewardButton) {
        this.context = context;
        this.countdownView = countdownView;
        this.rewardButton = rewardButton;
        
        // 禁用CountdownView，只使用按钮文字显示倒计时
        if (countdownView != null) {
            // 清空监听器
            countdownView.setCountdownListener(null);
            // 隐藏CountdownView
            countdownView.setVisibility(View.GONE);
            countdownView.reset();
            Log.d("RewardCountdownMgr", "CountdownView已禁用，只使用按钮文字显示倒计时");
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Cancelling stops later ticks and the finish step from touching the button; the button
        // text and running flag are left as they were.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countdownView != null) {
            countdownView.reset();
        }
        listener = null;
        Log.d("RewardCountdownMgr", "倒计时管理器销毁");
    }
    
    /**
     * 获取剩余时间
     */
    public long getRemainingMillis() {
        return remainingMillis;
    }
    
    /**
     * 是否正在运行倒计时
     */
    public boolean isRunning() {
        return running;
    }
    
    /**
     * 倒计时完成
     */
    private void onFinished() {
        running = false;
        remainingMillis = 0L;

        // Recorded before the UI is restored and before the listener hears of it.
        RewardStorage.recordCountdownFinished(context);
        
        // 隐藏倒计时组件，清除状态
        updateButtonState(0);
        if (countdownView != null) {
            countdownView.reset();
            countdownView.setVisibility(View.GONE);
        }
        
        // 通知监听器
        if (listener != null) {
            listener.onCountdownFinish();
        }
        
        Log.d("RewardCountdownMgr", "倒计时完成，按钮可用");
    }


    /**
     * 重置倒计时
     */
    public void reset() {
        // Unlike onFinished, no listener is notified; RewardStorage records a reset instead.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (countdownView != null) {
            countdownView.reset();
            countdownView.setVisibility(View.GONE);
        }
        running = false;
        remainingMillis = 0L;

        RewardStorage.recordCountdownReset(context);
        
        updateButtonState(0);
        Log.d("RewardCountdownMgr", "倒计时重置");
    }
    
    /**
     * 设置倒计时监听器
     */
    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }
    
    /**
     * 激励视频播放完成回调
     */
    public void onRewardVideoCompleted() {
        Log.d("RewardCountdownMgr", "🎬 激励视频播放完成，开始新的倒计时");
        Log.d("RewardCountdownMgr", "当前线程: " + Thread.currentThread().getName());
        
        // 记录激励视频完成，然后开始默认倒计时
        RewardStorage.recordRewardCompleted(context);
        // Any countdown already running is cancelled and replaced by startCountdown.
        startDefaultCountdown();
    }
    
    /**
     * 开始默认倒计时
     */
    private void startDefaultCountdown() {
        long defaultDuration = RewardStorage.getDefaultCountdownMillis();
        startCountdown(defaultDuration);
    }
    
    /**
     * 启动倒计时
     */
    private void startCountdown(long duration) {
        // Cancelling the old timer keeps two timers from writing to the same button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        running = true;
        remainingMillis = duration;
        
        // 立即更新按钮状态，显示倒计时
        updateButtonState(duration);
        
        // 不启动CountdownView，只使用按钮文字显示倒计时
        if (countdownView != null) {
            // 隐藏并重置CountdownView
            countdownView.setVisibility(View.GONE);
            countdownView.reset();
        }
        
        // 使用简单的CountDownTimer更新按钮文字
        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                updateButtonState(millisUntilFinished);
                
                // 通知监听器倒计时更新
                if (listener != null) {
                    listener.onCountdownTick(millisUntilFinished / 1000);
                }
            }
            
            @Override
            public void onFinish() {
                // Shares the finishing step, which clears the state, records it and re-enables the
                // button.
                RewardCountdownManager.this.onFinished();
            }
        };
        
        countDownTimer.start();
        
        // 通知监听器倒计时开始
        if (listener != null) {
            // The listener hears onStart only after the timer starts; one set later misses this
            // call.
            listener.onStart();
        }
        
        Log.d("RewardCountdownMgr", "倒计时开始，时长: " + duration + "ms，只使用按钮文字显示");
    }
    
    /**
     * 根据剩余时间更新按钮状态，并保持countdownView隐藏
     */
    private void updateButtonState(long remainingMillis) {
        if (rewardButton == null) {
            Log.w("RewardCountdownMgr", "⚠️ rewardButton 为 null，无法更新按钮状态");
            return;
        }
        
        Log.d("RewardCountdownMgr", "更新按钮状态 - 剩余时间: " + remainingMillis + "ms, 线程: " + Thread.currentThread().getName());
        
        // A positive time disables the button and shows formatted text; zero or less enables it
        // with the fixed label.
        if (remainingMillis > 0) {
            // 倒计时进行中
            rewardButton.setEnabled(false);
            // 格式化剩余时间
            String timeText = RewardStorage.formatRemaining(remainingMillis);
            rewardButton.setText(timeText);
            Log.d("RewardCountdownMgr", "按钮文字已更新为: " + timeText);
            
            // 确保CountdownView始终隐藏
            if (countdownView != null) {
                countdownView.setVisibility(View.GONE);
            }
        } else {
            // 倒计时完成，显示广告按钮
            rewardButton.setEnabled(true);
            rewardButton.setText("🎬 视频奖励");
            Log.d("RewardCountdownMgr", "按钮文字已更新为: 🎬 视频奖励");
            
            // 确保CountdownView始终隐藏
            if (countdownView != null) {
                countdownView.setVisibility(View.GONE);
            }
        }
    }
}
