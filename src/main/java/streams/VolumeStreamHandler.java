/*
 * Ties volume observing to the event channel's listen and cancel. onListen stores the sink,
 * registers a settings observer and a volume-change receiver, then sends the current value.
 * onCancel undoes this through stopObserving and drops the sink.
 */
package streams;

import android.content.IntentFilter;
import android.provider.Settings;

import io.flutter.plugin.common.EventChannel;

import observer.VolumeObserver;
import receiver.VolumeReceiver;

import app.widget.VolumeMonitor;

public final class VolumeStreamHandler implements EventChannel.StreamHandler {

    public final VolumeMonitor monitor;

    public VolumeStreamHandler(VolumeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        monitor.eventSink = events;
        monitor.setVolumeObserver(new VolumeObserver(monitor));
        // With notifyForDescendants set to true, changes under any Settings.System sub-URI, such
        // as a per-stream volume key, reach the observer.
        monitor.getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, monitor.getVolumeObserver());
        monitor.setVolumeReceiver(new VolumeReceiver(monitor));
        monitor.getActivity().registerReceiver(monitor.getVolumeReceiver(), new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        // Passing true sends a first value at once; the tests expect one event right after
        // listening, before any change.
        monitor.onVolumeChanged(true);
    }

    @Override
    public void onCancel(Object arguments) {
        monitor.stopObserving();
        monitor.eventSink = null;
    }
}
