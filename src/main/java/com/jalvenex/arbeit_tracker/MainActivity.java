/*
 * Flutter activity that wires the platform channels: widget methods, media-button events, and
 * volume methods and events. All but the widget channel share one VolumeMonitor kept in
 * mediaHandler. Media keys are intercepted in dispatchKeyEvent and sent to Dart over the buttons
 * channel. configureFlutterEngine replaces any earlier monitor, onDestroy detaches it, and
 * onResume notifies it.
 */
package com.jalvenex.arbeit_tracker;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ryanheise.audioservice.AudioServiceFragmentActivity;

import handlers.MethodHandlers;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;

import streams.VolumeStreamHandler;

import app.widget.VolumeMonitor;

public final class MainActivity extends AudioServiceFragmentActivity {
    public static final int defaultFlags = 0;
    public VolumeMonitor mediaHandler;

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Volume keys adjust the music stream; this is set again in onCreate and onResume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, "com.jalvenex.widget").setMethodCallHandler(new MethodHandlers(14, this));
        // An earlier monitor is stopped and cut off from its sink and channel first, so only one
        // observer ever reaches Dart.
        VolumeMonitor volumeMonitor = this.mediaHandler;
        if (volumeMonitor != null) {
            volumeMonitor.stopObserving();
            volumeMonitor.eventSink = null;
            volumeMonitor.channelHandler = null;
        }
        VolumeMonitor monitor = new VolumeMonitor(this);
        monitor.channelHandler = new MethodChannel(messenger, "com.jalvenex.media/buttons");
        new MethodChannel(messenger, "com.jalvenex.volume/methods").setMethodCallHandler(new MethodHandlers(15, monitor));
        new EventChannel(messenger, "com.jalvenex.volume/events").setStreamHandler(new VolumeStreamHandler(monitor));
        // The monitor is stored only after its channels are attached.
        this.mediaHandler = monitor;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        VolumeMonitor volumeMonitor = this.mediaHandler;
        if (volumeMonitor != null) {
            // Keys found in MEDIA_KEY_CODES are consumed on both press and release. Only the first
            // ACTION_DOWN (repeat count 0) sends onMediaButton, so holding a key sends a single
            // event.
            String button = VolumeMonitor.MEDIA_KEY_CODES.get(keyEvent.getKeyCode());
            if (button != null) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                    MethodChannel channel = volumeMonitor.channelHandler;
                    if (channel != null) {
                        // A null result callback means any reply from Dart is ignored.
                        channel.invokeMethod("onMediaButton", Collections.singletonMap("button", button), null);
                    }
                }
                return true;
            }
        }
        // Other keys, and all keys before a monitor exists, get default handling.
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public final void onDestroy() {
        VolumeMonitor volumeMonitor = this.mediaHandler;
        if (volumeMonitor != null) {
            volumeMonitor.stopObserving();
            volumeMonitor.eventSink = null;
            volumeMonitor.channelHandler = null;
        }
        // The field is cleared before super.onDestroy, so key events arriving afterwards use
        // default handling.
        this.mediaHandler = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        VolumeMonitor volumeMonitor = this.mediaHandler;
        if (volumeMonitor != null) {
            // This runs only when a monitor exists, that is, after configureFlutterEngine and
            // before onDestroy.
            volumeMonitor.onVolumeChanged(true);
        }
    }
}
