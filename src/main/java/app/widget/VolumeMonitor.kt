/*
 * Reads the music stream's volume and mute state from AudioManager and pushes a 0..1 volume
 * fraction to a Flutter event sink, dropping repeated reports. onVolumeChanged updates the shared
 * debounce fields before calling getVolumeFraction, which reads the stream again. stopObserving
 * unregisters whatever observer and receiver were stored in the fields.
 */
package app.widget

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import com.jalvenex.arbeit_tracker.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import observer.VolumeObserver
import receiver.VolumeReceiver

/**
 * Tracks the music stream's volume and mute state and reports the volume
 * fraction to [eventSink]. Repeated reports are throttled unless forced.
 */
class VolumeMonitor(val activity: MainActivity) {
    @JvmField var eventSink: EventChannel.EventSink? = null
    @JvmField var channelHandler: MethodChannel? = null

    // --- volume-changed debounce ---
    var lastVolume: Int = -1
    var lastMuted: Boolean = false
    /**
     * Starting at -1 means neither tracked volume ever equals a real reading, so the first reading
     * is never treated as unchanged or pending.
     */
    var pendingVolume: Int = -1
    var lastChangeMillis: Long = 0L

    var volumeObserver: VolumeObserver? = null
    var volumeReceiver: VolumeReceiver? = null

    /** [force] bypasses the 350ms debounce and the unchanged-state check. */
    fun onVolumeChanged(force: Boolean) {
        val sink = eventSink ?: return
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val currentMuted = am.isStreamMute(AudioManager.STREAM_MUSIC)
        val now = SystemClock.elapsedRealtime()
        // Example: after a report of 5 at 1000 ms, another 5 at 1200 ms counts as unchanged; from
        // 1350 ms on it no longer does.
        val unchanged = current == lastVolume && (now - lastChangeMillis) < 350L
        val alreadyPending = current == pendingVolume && currentMuted == lastMuted
        // Suppressed calls still record the volume and mute state but keep lastChangeMillis, so
        // the 350 ms window stays anchored to the last sent report.
        if ((!force && unchanged) || (!force && alreadyPending)) {
            pendingVolume = current; lastMuted = currentMuted; return
        }
        pendingVolume = current; lastMuted = currentMuted; lastVolume = current; lastChangeMillis = now
        sink.success(getVolumeFraction())
    }

    fun getVolumeFraction(): Double {
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val minVol = if (Build.VERSION.SDK_INT >= 28) am.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Returning 0.0 when max does not exceed min also avoids dividing by a zero range.
        if (max <= minVol || am.isStreamMute(AudioManager.STREAM_MUSIC)) return 0.0
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC) - minVol
        val range = max - minVol
        // Example: min 1, max 15, volume 8 gives 7 / 14 = 0.5.
        return (cur.toDouble() / range).coerceIn(0.0, 1.0)
    }

    fun stopObserving() {
        // Errors from unregistering are swallowed, and nulling the fields makes a second call a
        // no-op.
        volumeObserver?.let { try { activity.contentResolver.unregisterContentObserver(it) } catch (_: Exception) {} }
        volumeObserver = null
        volumeReceiver?.let { try { activity.unregisterReceiver(it) } catch (_: Exception) {} }
        volumeReceiver = null
    }

    companion object {
        /**
         * The headset hook and play/pause keys share the name "media".
         */
        @JvmField val MEDIA_KEY_CODES = mapOf(
            KeyEvent.KEYCODE_HEADSETHOOK     to "media",
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "media",
            KeyEvent.KEYCODE_MEDIA_PLAY      to "play",
            KeyEvent.KEYCODE_MEDIA_PAUSE     to "pause",
            KeyEvent.KEYCODE_MEDIA_NEXT      to "next",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS  to "previous",
            KeyEvent.KEYCODE_MEDIA_STOP      to "stop",
        )
    }
}
