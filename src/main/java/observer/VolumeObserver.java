/*
 * A ContentObserver that turns every settings change into monitor.onVolumeChanged(false). Its
 * Handler on the main looper makes onChange run on the main thread.
 */
package observer;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import app.widget.VolumeMonitor;

public final class VolumeObserver extends ContentObserver {

    public final VolumeMonitor monitor;

    public VolumeObserver(VolumeMonitor monitor) {
        super(new Handler(Looper.getMainLooper()));
        this.monitor = monitor;
    }

    @Override
    public void onChange(boolean selfChange) {
        monitor.onVolumeChanged(false);
    }
}
