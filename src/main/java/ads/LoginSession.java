/*
 * Stores the logged-in user name in the login_session preferences. getUsername returns null when
 * no one is logged in, and clear removes the key so that it returns null again. saveUsername
 * overwrites any earlier name.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录状态：保存当前用户名
 */
public class LoginSession {
    private static final String PREFS = "login_session";
    private static final String KEY_USERNAME = "username";

    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, null);
    }

    public static void saveUsername(Context context, String username) {
        prefs(context).edit().putString(KEY_USERNAME, username).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_USERNAME).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
