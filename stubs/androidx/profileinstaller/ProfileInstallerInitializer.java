// Stand-in for androidx.profileinstaller's start-up initializer, which androidx.startup calls when the
// app's process starts: it posts the app's deferred profile install to the next frame.
package androidx.profileinstaller;

import android.content.Context;
import android.view.Choreographer;

import app.assets.DeferredTask;
import app.assets.FrameCallbackAdapter;

public class ProfileInstallerInitializer {
    /**
     * Returns nothing here, unlike androidx's, whose create returns a Result.
     */
    public void create(Context context) {
        Choreographer.getInstance().postFrameCallback(new FrameCallbackAdapter(new DeferredTask(this, context)));
    }
}
