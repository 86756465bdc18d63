/*
 * One eagerly created instance that passes calls straight to TTAdSdk's static methods, to create
 * an ad loader for a context and to read the SDK version string.
 */
package sdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 广告SDK入口：创建广告加载器，读取SDK版本
 */
public class AdSdkManager {
    private static final AdSdkManager instance = new AdSdkManager();

    private AdSdkManager() {}

    public static AdSdkManager getInstance() {
        return instance;
    }

    public TTAdNative createAdNative(Context context) {
        return TTAdSdk.createAdNative(context);
    }

    public String getSDKVersion() {
        return TTAdSdk.getSDKVersion();
    }
}
