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
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicBoolean;

import app.widget.WidgetStatusUpdater;

import kotlin.text.StringsKt;

public final class ArbeitszeitWidgetProvider extends AppWidgetProvider {
    // Only one toggle request may run at a time.
    public static final AtomicBoolean toggleGuard = new AtomicBoolean(false);

    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null && (action.equals("com.jalvenex.ACTION_TOGGLE_WORK") || action.equals("com.jalvenex.ACTION_REFRESH"))) {
            BroadcastReceiver.PendingResult goAsync = goAsync();
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
            String string = sharedPreferences.getString("flutter.auth_token", null);
            String string2 = sharedPreferences.getString("flutter.api_base_url", null);
            if (string2 == null) {
                string2 = sharedPreferences.getString("flutter.base_url", null);
            }
            if (string2 == null || StringsKt.isBlank(string2)) {
                string2 = "http://server.example:8090";
            }
            AppWidgetManager instance = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ArbeitszeitWidgetProvider.class);
            int[] appWidgetIds = instance.getAppWidgetIds(componentName);
            if (string == null || string.length() == 0) {
                onUpdate(context, instance, appWidgetIds);
                goAsync.finish();
                return;
            }
            if (!action.equals("com.jalvenex.ACTION_TOGGLE_WORK") || toggleGuard.compareAndSet(false, true)) {
                try {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), (int) R.layout.widget_layout);
                    remoteViews.setTextViewText(R.id.widgetStatus, action.equals("com.jalvenex.ACTION_REFRESH") ? "\u23f3 FRISS\u00cdT\u00c9S..." : "\u23f3 KAPCSOL\u00d3D\u00c1S...");
                    remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#FF9F0A"));
                    instance.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                new Thread(new WidgetStatusUpdater(string2, action, sharedPreferences, string, context, instance, componentName, this, goAsync)).start();
                return;
            }
            goAsync.finish();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
        boolean z2 = sharedPreferences.getBoolean("flutter.widget_is_working", false);
        String string = sharedPreferences.getString("flutter.widget_start_time", "--:--");
        if (string == null) {
            string = "--:--";
        }
        String string2 = sharedPreferences.getString("flutter.widget_target_end_time", "--:--");
        if (string2 == null) {
            string2 = "--:--";
        }
        String string3 = sharedPreferences.getString("flutter.widget_today_time", "0:00");
        if (string3 == null) {
            string3 = "0:00";
        }
        String string4 = sharedPreferences.getString("flutter.auth_token", null);
        boolean z3 = string4 == null || string4.length() == 0;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(335544320);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 201326592);
        Intent intent2 = new Intent(context, ArbeitszeitWidgetProvider.class);
        intent2.setAction("com.jalvenex.ACTION_REFRESH");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, intent2, 201326592);
        Intent intent3 = new Intent(context, ArbeitszeitWidgetProvider.class);
        intent3.setAction("com.jalvenex.ACTION_TOGGLE_WORK");
        PendingIntent broadcast2 = PendingIntent.getBroadcast(context, 2, intent3, 201326592);
        for (int i3 : iArr) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), (int) R.layout.widget_layout);
            remoteViews.setTextViewText(R.id.widgetStart, z3 ? "--:--" : string);
            remoteViews.setTextViewText(R.id.widgetTarget, z3 ? "--:--" : string2);
            remoteViews.setTextViewText(R.id.widgetTotal, z3 ? "0:00" : string3);
            remoteViews.setOnClickPendingIntent(R.id.widgetWholeLayout, activity);
            if (z3) {
                broadcast2 = activity;
            }
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnRefresh, z3 ? activity : broadcast);
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnStart, broadcast2);
            remoteViews.setOnClickPendingIntent(R.id.widgetBtnStop, broadcast2);
            if (z3) {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u26aa BEJELENTKEZ\u00c9S");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#8E95A5"));
                remoteViews.setTextViewText(R.id.widgetBtnStart, "\ud83d\udd11  BEJELENTKEZ\u00c9S");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, 0);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, 8);
            } else if (z2) {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u25cf FOLYAMATBAN");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#30D158"));
                remoteViews.setTextViewText(R.id.widgetBtnStop, "\u23f9  MUNKA BEFEJEZ\u00c9SE");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, 8);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, 0);
            } else {
                remoteViews.setTextViewText(R.id.widgetStatus, "\u26aa NINCS MUNKA");
                remoteViews.setTextColor(R.id.widgetStatus, Color.parseColor("#8E95A5"));
                remoteViews.setTextViewText(R.id.widgetBtnStart, "\u25b6  MUNKA IND\u00cdT\u00c1SA");
                remoteViews.setViewVisibility(R.id.widgetBtnStart, 0);
                remoteViews.setViewVisibility(R.id.widgetBtnStop, 8);
            }
            appWidgetManager.updateAppWidget(i3, remoteViews);
        }
    }
}
