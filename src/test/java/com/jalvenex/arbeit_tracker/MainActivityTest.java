/*
 * Robolectric tests of MainActivity's Flutter channels: the widget and volume method channels, the
 * volume event stream with its listener registration, and media key forwarding. They also check
 * cleanup when the activity ends or the engine is configured again. Each test starts a fully
 * set-up activity with music volume at 6 and reaches it through the engine's BinaryMessenger.
 * volumeListeners adds up registered settings observers and volume-change receivers, so 2 means
 * observing and 0 means released.
 */
package com.jalvenex.arbeit_tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.widget.VolumeMonitor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;
    private AudioManager audio;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        audio = activity.getSystemService(AudioManager.class);
        // Level 6 is the baseline the volume assertions assume; it reads as 0.4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
    }

    /** Sets the volume and announces it as the system does, to the receiver and the settings observer. */
    private void changeVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // One change produces two notifications, one per path, and the monitor must still send a
        // single event per new value.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        // Idling runs the main-looper Handler and the receiver, so events have arrived before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int volumeListeners() {
        return shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size()
                + shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")).size();
    }

    private Object call(String channel, String method) {
        // Sends null arguments and returns the handler's answer, or NOT_IMPLEMENTED.
        return messenger.callMethod(channel, method, null);
    }

    @Test
    public void updateWidgetRedrawsFromStoredValues() {
        var widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int id = widgets.createWidgets(ArbeitszeitWidgetProvider.class, R.layout.widget_layout, 1)[0];
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", "t")
                .putBoolean("flutter.widget_is_working", true).putString("flutter.widget_today_time", "3:15").apply();

        // The redraw uses only stored preferences, so the total and the working status appear
        // without any server call.
        assertEquals(true, call("com.jalvenex.widget", "updateWidget"));
        assertEquals("3:15", ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetTotal)).getText().toString());
        assertEquals("\u25cf FOLYAMATBAN", ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetStatus)).getText().toString());
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, call("com.jalvenex.widget", "other"));
    }

    @Test
    public void getVolumeAnswersTheFractionOfTheRange() {
        // Level 6 reads as 0.4; muting gives 0.0 even though the level stays at 6.
        assertEquals(0.4, call("com.jalvenex.volume/methods", "getVolume"));
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        assertEquals(0.0, call("com.jalvenex.volume/methods", "getVolume"));
        // The volume channel refuses updateWidget although the widget channel knows it, because
        // each channel has its own handler kind.
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, call("com.jalvenex.volume/methods", "updateWidget"));
    }

    @Test
    public void volumeEventsAreSentOncePerChange() {
        // Listening sends the current value at once and registers one observer and one receiver.
        List<Object> events = messenger.listen("com.jalvenex.volume/events");
        assertEquals(List.of(0.4), events);
        assertEquals(2, volumeListeners());
        changeVolume(9);
        // The second change to 9 carries no new value, so only one 0.6 event is added.
        changeVolume(9);
        assertEquals(List.of(0.4, 0.6), events);

        // Cancelling unregisters both listeners, so a later change adds no event.
        messenger.cancel("com.jalvenex.volume/events");
        assertEquals(0, volumeListeners());
        changeVolume(3);
        assertEquals(2, events.size());
    }

    @Test
    public void mediaKeysReachFlutterOncePerPress() {
        List<Object> buttons = new ArrayList<>();
        // Each key is pressed, repeated and released. The expected list maps 79 and 85 to "media",
        // 126 to play, 127 to pause, 87 to next, 88 to previous and 86 to stop.
        for (int key : new int[] {79, 85, 126, 127, 87, 88, 86}) { // HEADSETHOOK, MEDIA_PLAY_PAUSE ... MEDIA_STOP
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            // A repeat count of 1 marks auto-repeat; it is still consumed (true) but not
            // forwarded, giving one call per press.
            assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, key), 0, 1)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        // Non-media keys fall through and report unhandled.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        for (MethodCall call : messenger.received("com.jalvenex.media/buttons")) {
            buttons.add(call.method + " " + ((Map<?, ?>) call.arguments).get("button"));
        }
        assertEquals(List.of("onMediaButton media", "onMediaButton media", "onMediaButton play", "onMediaButton pause",
                "onMediaButton next", "onMediaButton previous", "onMediaButton stop"), buttons);
    }

    @Test
    public void resumeResendsAndDestroyReleases() {
        List<Object> events = messenger.listen("com.jalvenex.volume/events");
        // Resume sends the current value again, hence 0.4 twice.
        controller.pause().resume();
        assertEquals(List.of(0.4, 0.4), events);

        VolumeMonitor monitor = activity.mediaHandler;
        // Destroy unregisters both listeners and clears the sink, the monitor's channelHandler and
        // the activity's mediaHandler.
        controller.pause().stop().destroy();
        assertEquals(0, volumeListeners());
        assertNull(monitor.eventSink);
        assertNull(monitor.channelHandler);
        assertNull(activity.mediaHandler);
    }

    @Test
    public void configuringAnewReleasesThePreviousMonitor() {
        List<Object> events = messenger.listen("com.jalvenex.volume/events");
        VolumeMonitor previous = activity.mediaHandler;
        // Configuring a new engine releases the old monitor's listeners and sink before replacing
        // it.
        activity.configureFlutterEngine(new FlutterEngine());
        assertEquals(0, volumeListeners());
        assertNull(previous.eventSink);
        assertNotSame(previous, activity.mediaHandler);
        changeVolume(9);
        // Only the initial 0.4 remains, because this list was attached through the old engine's
        // messenger.
        assertEquals(1, events.size());
    }
}
