/*
 * Holds what an asset load needs (executor, callback, asset path, cache directory) plus a byte
 * sequence chosen once from the running API level. openAssetStream opens an asset through its file
 * descriptor and returns null instead of throwing on FileNotFoundException. When the exception
 * message mentions compression, it tells the callback first. dispatchEvent never calls the
 * callback directly; it posts a CallbackTask to the executor, so delivery happens wherever that
 * executor runs.
 */
package app.assets;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileLoader {

    public final Executor executor;
    public final LoadCallback callback;
    public final String assetPath;
    public final File cacheDir;
    public final byte[] keyBytes;
    public DataChunk[] chunks;
    public byte[] digest;
    public boolean ready = false;

    public AssetFileLoader(
            AssetManager assetManager,
            Executor executor,
            LoadCallback callback,
            String assetPath,
            File cacheDir) {

        this.executor = executor;
        this.callback = callback;
        this.assetPath = assetPath;
        this.cacheDir = cacheDir;
        // keyBytes stays null on API levels below 24 or above 34, so any reader must handle a
        // missing sequence.
        this.keyBytes = resolveKey(Build.VERSION.SDK_INT);
    }

    // Picks the byte sequence matching the running API level; null outside 24-34.
    private static byte[] resolveKey(int apiLevel) {
        // Neighbouring levels share a sequence: for example, 29 and 30 fall through to forApi28,
        // and 33 returns forApi31.
        switch (apiLevel) {
            case 24:
            case 25:
                return ProfileSupport.forApi24;
            case 26:
                return ProfileSupport.forApi26;
            case 27:
                return ProfileSupport.forApi27;
            case 28:
            case 29:
            case 30:
                return ProfileSupport.forApi28;
            case 31:
            case 32:
            case 33:
            case 34:
                return ProfileSupport.forApi31;
            default:
                return null;
        }
    }

    public final FileInputStream openAssetStream(AssetManager assetManager, String path) throws IOException {
        try {
            // AssetManager.openFd only works for assets stored uncompressed in the package, so
            // compressed assets end in the catch below.
            return assetManager.openFd(path).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // The message is checked for null before contains, so an exception without a message
            // just yields null.
            if (message != null && message.contains("compressed")) {
                callback.onCompressedAsset();
                return null;
            }
            return null;
        }
    }

    public final void dispatchEvent(int eventId, Serializable data) {
        // The loader itself travels with the task, so the task can reach callback and other fields
        // when it runs.
        executor.execute(new CallbackTask(this, eventId, data, 4));
    }
}
