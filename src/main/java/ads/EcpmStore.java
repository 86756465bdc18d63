/*
 * Keeps eCPM values in the ecpm_store preferences. The latest value sits under last_ecpm and is
 * overwritten each time, while records is one growing text with a line per shown ad.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * eCPM 存储：最近一次的 eCPM 和每次展示的记录
 */
public class EcpmStore {
    private static final String PREFS = "ecpm_store";

    public static void saveEcpm(Context context, String ecpm) {
        prefs(context).edit().putString("last_ecpm", ecpm).apply();
    }

    public static void saveEcpmRecord(Context context, String adnName, String ecpm, String transId) {
        SharedPreferences prefs = prefs(context);
        // Each line is millis,adnName,ecpm,transId followed by a newline.
        String record = System.currentTimeMillis() + "," + adnName + "," + ecpm + "," + transId + "\n";
        prefs.edit().putString("records", prefs.getString("records", "") + record).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
