package androidx.media3.exoplayer.drm;

import android.media.AudioManager;

public final class f_2 {
    // The music stream's minimum volume (API 28).
    public static int a(AudioManager audioManager) {
        return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }
}
