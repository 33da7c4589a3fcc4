/*
 * Reads system properties to seed the stored server URL and token ("api", "token") and a
 * comma-separated list of buttons to press ("press"). It then creates the profile initializer and
 * the main activity, places one widget and prints its visible texts after placing and after each
 * press. Finally it advances the main looper six seconds and prints the profile installer's log
 * lines.
 */
package com.jalvenex.arbeit_tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does and prints its widget; kept out of the test run (see the README). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowPartialUpdates.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without a "token" property, putString stores null, which removes the key, so the widget
        // starts logged out.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.api_base_url", System.getProperty("api", "http://127.0.0.1:8090"))
                .putString("flutter.auth_token", System.getProperty("token")).commit();
        new ProfileInstallerInitializer().create(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        var widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidgets(ArbeitszeitWidgetProvider.class, R.layout.widget_layout, 1)[0]);
        print(widget, "placed");
        // "refresh" presses refresh. Any other name presses whichever toggle is visible: start
        // while idle, otherwise stop. Empty entries, such as the default empty property, are
        // skipped.
        for (String button : System.getProperty("press", "").split(",")) {
            View start = widget.findViewById(R.id.widgetBtnStart);
            if (!button.isEmpty()) {
                WidgetTest.click(button.equals("refresh") ? widget.findViewById(R.id.widgetBtnRefresh)
                        : start.getVisibility() == View.VISIBLE ? start : widget.findViewById(R.id.widgetBtnStop));
                print(widget, button);
            }
        }
        // Six seconds of looper time passes the 5–6 s install delay the profile test checks; the
        // sleep lets the background install log before printing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        ShadowLog.getLogsForTag("ProfileInstaller").forEach(item -> System.out.println("profile: " + item.msg));
    }

    private static void print(View widget, String after) {
        StringBuilder shown = new StringBuilder("widget after " + after + ":");
        for (int id : new int[] {R.id.widgetStatus, R.id.widgetStart, R.id.widgetTarget, R.id.widgetTotal,
                R.id.widgetBtnRefresh, R.id.widgetBtnStart, R.id.widgetBtnStop}) {
            View view = widget.findViewById(id);
            // Only visible views are printed; every listed id, buttons included, is read as a
            // TextView.
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(" [").append(((TextView) view).getText()).append(']');
            }
        }
        System.out.println(shown);
    }
}
