/*
 * Starts whichever activity the manifest marks as the launcher and lets the main looper run what
 * setup posted. It then walks the view tree and prints the text of every visible text view,
 * buttons included.
 */
package com.dalmetor.qi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the manifest's launcher activity and prints the texts it shows. Asserts nothing. */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Without this, work the activity posted during setup has not run yet.
        idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also checks every ancestor, so children of a hidden group are visited but not
        // printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
