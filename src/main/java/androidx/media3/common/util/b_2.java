package androidx.media3.common.util;

import java.io.Serializable;

import app.assets.AssetFileLoader;

public final class b_2 implements Runnable {

    public final AssetFileLoader loader;
    public final int eventId;
    public final Serializable data;
    public final int action;

    public b_2(AssetFileLoader loader, int eventId, Serializable data, int action) {
        this.loader = loader;
        this.eventId = eventId;
        this.data = data;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 4:
                loader.callback.onEvent(eventId, data);
                break;
        }
    }
}
