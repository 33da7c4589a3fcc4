/*
 * Home-screen widget that draws work-session times stored by the Flutter app and handles two
 * custom broadcasts, toggle and refresh. onReceive keeps the broadcast alive, resolves the auth
 * token and server URL, shows a pending status, then starts a WidgetStatusUpdater thread that
 * receives the pending result. Without a token it only redraws through onUpdate. onUpdate builds
 * every widget from stored values and wires its buttons to the refresh and toggle broadcasts, or
 * to opening MainActivity when logged out. toggleGuard is shared across all instances; this class
 * only ever sets it, and while it stays set further toggles are dropped.
 */
package com.jalvenex.arbeit_tracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicBoolean;

import app.widget.WidgetStatusUpdater;

import kotlin.text.StringsKt;

public final class ArbeitszeitWidgetProvider extends AppWidgetProvider {
    // Only one toggle request may run at a time.
    public static final AtomicBoolean toggleGuard = new AtomicBoolean(false);

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass still routes standard widget broadcasts, such as update requests, to
        // onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null && (action.equals("com.jalvenex.ACTION_TOGGLE_WORK") || action.equals("com.jalvenex.ACTION_REFRESH"))) {
            // goAsync keeps the broadcast alive after onReceive returns; every path below either
            // calls finish itself or hands pendingResult to the updater thread.
            BroadcastReceiver.PendingResult pendingResult = goAsync();
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String authToken = sharedPreferences.getString("flutter.auth_token", null);
            String baseUrl = sharedPreferences.getString("flutter.api_base_url", null);
            // Lookup order is api_base_url, then base_url, then the fixed default when both are
            // missing or blank (a value like "  " counts as blank).
            if (baseUrl == null) {
                baseUrl = sharedPreferences.getString("flutter.base_url", null);
            }
            if (baseUrl == null || StringsKt.isBlank(baseUrl)) {
                baseUrl = "http://server.example:8090";
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ArbeitszeitWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // An empty token counts as logged out, matching the check in onUpdate. The widget is
            // redrawn in its login state and no network work starts.
            if (authToken == null || authToken.length() == 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
                pendingResult.finish();
                return;
            }
            // Refresh always proceeds. A toggle proceeds only if it flips the guard from false to
            // true, so a second tap while the guard is set falls through to finish below.
            if (!action.equals("com.jalvenex.ACTION_TOGGLE_WORK") || toggleGuard.compareAndSet(false, true)) {
                try {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                    remoteViews.setTextViewText(R.id.widgetStatus, action.equals("com.jalvenex.ACTION_REFRESH") ? "\u23f3 FRISS\u00cdT\u00c9S..." : "\u23f3 KAPCSOL\u00d3D\u00c1S...");
                    remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#FF9F0A"));
                    // A partial update changes only the status text and colour and leaves the
                    // buttons and times as they were.
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The thread gets pendingResult and the provider, so finishing the broadcast is
                // left to it and onReceive returns without calling finish.
                new Thread(new WidgetStatusUpdater(baseUrl, action, sharedPreferences, authToken, context, appWidgetManager, componentName, this, pendingResult)).start();
                return;
            }
            // Reached only when a toggle finds the guard already set.
            pendingResult.finish();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean isWorking = sharedPreferences.getBoolean("flutter.widget_is_working", false);
        String startTime = sharedPreferences.getString("flutter.widget_start_time", "--:--");
        // These null checks keep the placeholders even if the stored entry comes back null.
        if (startTime == null) {
            startTime = "--:--";
        }
        String targetEndTime = sharedPreferences.getString("flutter.widget_target_end_time", "--:--");
        if (targetEndTime == null) {
            targetEndTime = "--:--";
        }
        String todayTime = sharedPreferences.getString("flutter.widget_today_time", "0:00");
        if (todayTime == null) {
            todayTime = "0:00";
        }
        String authToken = sharedPreferences.getString("flutter.auth_token", null);
        boolean loggedOut = authToken == null || authToken.length() == 0;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching intent.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent refreshIntent = new Intent(context, ArbeitszeitWidgetProvider.class);
        refreshIntent.setAction("com.jalvenex.ACTION_REFRESH");
        PendingIntent refresh = PendingIntent.getBroadcast(context, 1, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent toggleIntent = new Intent(context, ArbeitszeitWidgetProvider.class);
        toggleIntent.setAction("com.jalvenex.ACTION_TOGGLE_WORK");
        PendingIntent toggle = PendingIntent.getBroadcast(context, 2, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            remoteViews.setTextViewText(R.id.widgetStart, loggedOut ? "--:--" : startTime);
            remoteViews.setTextViewText(R.id.widgetTarget, loggedOut ? "--:--" : targetEndTime);
            remoteViews.setTextViewText(R.id.widgetTotal, loggedOut ? "0:00" : todayTime);
            remoteViews.setOnClickPendingIntent(R.id.widgetWholeLayout, openApp);
            if (loggedOut) {
                // loggedOut does not change inside the loop, so once toggle is replaced by openApp
                // the replacement holds for every widget.
                toggle = openApp;
            }
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnRefresh, loggedOut ? openApp : refresh);
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnStart, toggle);
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnStop, toggle);
            // Exactly one of start and stop is visible. When logged out, the start button is
            // relabelled as a login button that opens the app.
            if (loggedOut) {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u26aa BEJELENTKEZ\u00c9S");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#8E95A5"));
                remoteViews.setTextViewText(R.id.widgetBtnStart, "\ud83d\udd11  BEJELENTKEZ\u00c9S");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, View.GONE);
            } else if (isWorking) {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u25cf FOLYAMATBAN");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#30D158"));
                remoteViews.setTextViewText(R.id.widgetBtnStop, "\u23f9  MUNKA BEFEJEZ\u00c9SE");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, View.GONE);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, View.VISIBLE);
            } else {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u26aa NINCS MUNKA");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#8E95A5"));
                remoteViews.setTextViewText(R.id.widgetBtnStart, "\u25b6  MUNKA IND\u00cdT\u00c1SA");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, View.GONE);
            }
            // A full update replaces the whole view tree, so all texts, click targets and
            // visibilities set above must be present on every call.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
