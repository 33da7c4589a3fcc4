/*
 * A Runnable that carries one event for a loader's callback, so delivery can be handed to an
 * Executor and happen on whichever thread runs it.
 */
package app.assets;

import java.io.Serializable;

public final class CallbackTask implements Runnable {

    public final AssetFileLoader loader;
    public final int eventId;
    public final Serializable data;
    public final int action;

    public CallbackTask(AssetFileLoader loader, int eventId, Serializable data, int action) {
        this.loader = loader;
        this.eventId = eventId;
        this.data = data;
        this.action = action;
    }

    @Override
    public void run() {
        loader.callback.onEvent(eventId, data);
    }
}
