/*
 * Posts one ad revenue record to the backend on a single background thread and tells an optional
 * listener how it went. Both overloads queue the same task, which builds the form, sends it with
 * Backend.call and counts any JSON code other than 200 as a failure. Reports therefore go out one
 * at a time, in the order they were submitted.
 */
package ads;

import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 广告收益上报：在后台线程发送到后端
 */
public class AdReporter {

    public interface ReportListener {
        void onSuccess(String ecpm);
        void onFailure(String error);
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void report(String username, String adnName, double ecpmYuan, String transId,
                              boolean serverSideVerified, String reason) {
        report(username, adnName, ecpmYuan, transId, serverSideVerified, reason, null);
    }

    public static void report(String username, String adnName, double ecpmYuan, String transId,
                              boolean serverSideVerified, String reason, ReportListener listener) {
        // The listener runs on this worker thread, not on the main thread.
        executor.submit(() -> {
            try {
                // Text values are URL-encoded, but the number and the flag go in as Java prints
                // them, e.g. 1.5 is sent as ecpmYuan=1.5.
                String form = "username=" + encode(username) + "&adnName=" + encode(adnName)
                        + "&ecpmYuan=" + ecpmYuan + "&transId=" + encode(transId)
                        + "&serverSideVerified=" + serverSideVerified + "&reason=" + encode(reason);
                JSONObject response = Backend.call("/api/ADRevenueData/addADRevenueData", form);
                if (response.optInt("code", -1) != 200) {
                    throw new IllegalStateException(response.optString("msg", "上报失败"));
                }
                Log.d("AdReporter", "上报成功: ecpmYuan=" + ecpmYuan);
                if (listener != null) {
                    listener.onSuccess(String.valueOf(ecpmYuan));
                }
            } catch (Exception e) {
                Log.e("AdReporter", "上报失败: " + e.getMessage());
                if (listener != null) {
                    listener.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private static String encode(String value) {
        // Null is sent as an empty value, e.g. transId= with nothing after it.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
