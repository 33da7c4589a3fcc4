/*
 * Runs one step of a three-phase chain, chosen by phase. Phase 0 posts phase 1 on the main looper
 * after a 5–6 second delay. Phase 1 hands phase 2 to a one-thread background executor. Phase 2, or
 * any other value, installs the profile synchronously through a DirectExecutor with the default
 * callback.
 */
package app.assets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DeferredTask implements Runnable {

    public final int phase;
    public final Context context;

    public DeferredTask(Context context, int phase) {
        this.context = context;
        this.phase = phase;
    }

    /**
     * Entry point of the chain: always starts at phase 0.
     */
    public DeferredTask(ProfileInstallerInitializer initializer, Context context) {
        this.phase = 0;
        this.context = context;
    }

    private void phaseInstall() {
        DirectExecutor executor = new DirectExecutor();

        LoadCallback callback = ProfileSupport.defaultCallback;

        ProfileSupport.installProfile(context, executor, callback, false);
    }

    private void phaseExecutor() {
        // With zero core threads, one maximum thread and zero keep-alive, one thread is created
        // for the task and exits once the queue is empty.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        executor.execute(new DeferredTask(context, 2));
    }

    private void phaseScheduler() {
        // From API 28 an async handler is used, so its messages are not held back by
        // synchronization barriers on the main looper.
        Handler handler = Build.VERSION.SDK_INT >= 28
                ? Handler.createAsync(Looper.getMainLooper())
                : new Handler(Looper.getMainLooper());

        // Waits between 5 and 6 seconds before moving on to the background phase.
        int delay = new Random().nextInt(1000);
        // nextInt(1000) yields 0–999, so the delay is 5000–5999 ms; a draw of 437 gives 5437 ms.
        handler.postDelayed(new DeferredTask(context, 1), delay + 5000);
    }

    @Override
    public void run() {
        switch (phase) {
            case 0:
                phaseScheduler();
                break;
            case 1:
                phaseExecutor();
                break;
            default:
                phaseInstall();
                break;
        }
    }
}
