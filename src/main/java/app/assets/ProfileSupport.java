/*
 * Installs a baseline profile. It reads an asset, puts the format version tag for the running API
 * level in front of it, and writes the result to the cache directory. The outcome is reported as
 * one of five event codes. An AssetFileLoader bundles the asset access, the chosen tag, the cache
 * directory and the callback, and every outcome goes through its dispatchEvent. With an
 * asynchronous executor, the callback therefore runs later on another thread. A SHA-256 digest
 * stored beside the profile lets repeated calls skip an asset whose bytes have not changed.
 */
package app.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ProfileSupport {

    // ART's profile format version tags.
    public static final byte[] forApi24 = {'0', '0', '1', 0};
    public static final byte[] forApi26 = {'0', '0', '5', 0};
    public static final byte[] forApi27 = {'0', '0', '9', 0};
    public static final byte[] forApi28 = {'0', '1', '0', 0};
    public static final byte[] forApi31 = {'0', '1', '5', 0};

    /**
     * Outcome codes of installProfile; each of its return paths dispatches exactly one of them.
     */
    public static final int INSTALLED = 1;
    public static final int UNCHANGED = 2;
    public static final int UNSUPPORTED = 3;
    public static final int NOT_FOUND = 4;
    public static final int FAILED = 5;

    private static final String TAG = "ProfileInstaller";
    private static final String ASSET_PATH = "dexopt/baseline.prof";
    /**
     * Indexed directly by the codes above, so entry 0 is a blank placeholder and the order must
     * stay INSTALLED through FAILED.
     */
    private static final String[] EVENT_NAMES = {"", "installed", "unchanged", "unsupported", "not found", "failed"};

    public static final LoadCallback defaultCallback = new LoadCallback() {
        @Override
        public void onEvent(int eventType, Object data) {
            // Prints the event name and its data, e.g. UNSUPPORTED with data 35 becomes
            // "unsupported: 35".
            Log.d(TAG, EVENT_NAMES[eventType] + ": " + data);
        }

        @Override
        public void onCompressedAsset() {
            Log.w(TAG, ASSET_PATH + " is compressed; it must be stored uncompressed");
        }
    };

    public static void installProfile(Context context, Executor executor, LoadCallback callback, boolean force) {
        AssetManager assets = context.getAssets();
        AssetFileLoader loader = new AssetFileLoader(assets, executor, callback, ASSET_PATH, context.getCacheDir());
        // The loader leaves keyBytes null when the running API level has no known tag; the tests
        // show this for levels 23 and 35.
        if (loader.keyBytes == null) {
            loader.dispatchEvent(UNSUPPORTED, Build.VERSION.SDK_INT);
            return;
        }
        try {
            // The loader returns null both for a missing asset and, after calling
            // onCompressedAsset, for a compressed one, so both cases end as NOT_FOUND.
            FileInputStream in = loader.openAssetStream(assets, loader.assetPath);
            if (in == null) {
                loader.dispatchEvent(NOT_FOUND, loader.assetPath);
                return;
            }
            byte[] profile = readAll(in);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(profile);
            File digestFile = new File(loader.cacheDir, "baseline.prof.sha256");
            // Skips only when not forced and the stored digest equals the asset's. The profile
            // file itself is not checked, so a deleted profile stays missing until the asset
            // changes or force is set.
            if (!force && digestFile.exists() && Arrays.equals(digest, readAll(new FileInputStream(digestFile)))) {
                loader.dispatchEvent(UNCHANGED, loader.assetPath);
                return;
            }
            File profileFile = new File(loader.cacheDir, "baseline.prof");
            // The written file is the version tag followed by the raw asset bytes, e.g. "015" and
            // a zero byte, then the asset, on API 31.
            try (FileOutputStream out = new FileOutputStream(profileFile)) {
                out.write(loader.keyBytes);
                out.write(profile);
            }
            // Written only after the profile write succeeded, so a failed profile write leaves no
            // matching digest and the next call tries again.
            try (FileOutputStream out = new FileOutputStream(digestFile)) {
                out.write(digest);
            }
            loader.digest = digest;
            loader.ready = true;
            loader.dispatchEvent(INSTALLED, profileFile);
        } catch (IOException | GeneralSecurityException e) {
            // NoSuchAlgorithmException from getInstance is a GeneralSecurityException; runtime
            // exceptions are not caught here and dispatch no event.
            loader.dispatchEvent(FAILED, e);
        }
    }

    // Reads the stream to its end and closes it.
    private static byte[] readAll(InputStream in) throws IOException {
        // Try-with-resources closes the caller's stream even when a read throws; an empty stream
        // yields an empty array.
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
