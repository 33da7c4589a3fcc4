/*
 * A BroadcastReceiver that reports each broadcast it gets to monitor.onVolumeChanged(false). Which
 * broadcasts arrive depends on the filter it is registered with in VolumeStreamHandler.onListen.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.widget.VolumeMonitor;

public final class VolumeReceiver extends BroadcastReceiver {

    public final VolumeMonitor monitor;

    public VolumeReceiver(VolumeMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.onVolumeChanged(false);
    }
}
