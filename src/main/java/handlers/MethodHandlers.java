/*
 * Answers Flutter method calls by kind and method name. The target is cast according to the kind:
 * a Context for the widget channel, a VolumeMonitor for the volume channel. A mismatched kind and
 * target pair therefore fails only when a matching call arrives.
 */
package handlers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.jalvenex.arbeit_tracker.ArbeitszeitWidgetProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.widget.VolumeMonitor;

// The method handler of both method channels: 14 is the widget channel, 15 the volume channel.
public final class MethodHandlers implements MethodChannel.MethodCallHandler {

    public final int kind;
    public final Object target;

    public MethodHandlers(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind == 14 && call.method.equals("updateWidget")) {
            Context context = (Context) target;
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, ArbeitszeitWidgetProvider.class));
            // Redraws every placed widget of this provider by calling onUpdate directly with all
            // ids, as a system update broadcast would, then answers true.
            new ArbeitszeitWidgetProvider().onUpdate(context, manager, ids);
            result.success(true);
        } else if (kind == 15 && call.method.equals("getVolume")) {
            // The tests expect 0.4 at level 6, 0.6 at level 9 and 0.0 when muted.
            result.success(((VolumeMonitor) target).getVolumeFraction());
        } else {
            // Unknown methods, and known methods sent on the other kind, both answer
            // notImplemented.
            result.notImplemented();
        }
    }
}
