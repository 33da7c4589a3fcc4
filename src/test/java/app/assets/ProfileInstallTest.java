/*
 * Robolectric tests of the profile install path: the start-up chain from
 * ProfileInstallerInitializer, the tag chosen per API level, and installProfile's digest-based
 * skipping. They also cover AssetFileLoader's asset opening and executor dispatch, and trace label
 * truncation. Events reach a recording LoadCallback as "code data" strings. Some tests overwrite
 * Build.VERSION.SDK_INT by reflection, and restoreApiLevel sets it back to 35 after every test so
 * the next one starts from a known level.
 */
package app.assets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.trace.TraceSections;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileInstallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final LoadCallback recorder = new LoadCallback() {
        @Override
        public void onEvent(int eventType, Object data) {
            events.add(eventType + " " + data);
        }

        @Override
        public void onCompressedAsset() {
            events.add("compressed");
        }
    };

    private static void setApiLevel(int level) {
        // SDK_INT is static final, so it is set through reflection for code that reads it
        // afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private AssetFileLoader loader(java.util.concurrent.Executor executor) {
        return new AssetFileLoader(app.getAssets(), executor, recorder, "a", app.getCacheDir());
    }

    @After
    public void restoreApiLevel() {
        setApiLevel(35);
    }

    @Test
    public void startUpChainInstallsAfterFiveToSixSeconds() throws Exception {
        new ProfileInstallerInitializer().create(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains work posted at creation, then advances main-looper time to 4.99 s. Nothing may be
        // logged yet, even after 200 ms of real time for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4990));
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        // About 6.09 s in total must start the install. It logs off the main thread, so the loop
        // polls up to 100 × 50 ms = 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("ProfileInstaller").isEmpty(); i++) {
            Thread.sleep(50);
        }
        // SDK_INT is 35 here, a level without a tag, so the default callback logs UNSUPPORTED with
        // the level.
        assertEquals("unsupported: 35", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
    }

    @Test
    public void eachApiLevelGetsItsVersionTag() {
        // Indexed by API level; entries left null, at 23 and 35, expect no tag.
        byte[][] expected = new byte[36][];
        expected[24] = expected[25] = ProfileSupport.forApi24;
        expected[26] = ProfileSupport.forApi26;
        expected[27] = ProfileSupport.forApi27;
        expected[28] = expected[29] = expected[30] = ProfileSupport.forApi28;
        expected[31] = expected[32] = expected[33] = expected[34] = ProfileSupport.forApi31;
        for (int level = 23; level <= 35; level++) {
            setApiLevel(level);
            // assertSame requires the shared constant array itself, not a copy with equal bytes.
            assertSame("API " + level, expected[level], loader(Runnable::run).keyBytes);
        }
    }

    @Test
    public void installWritesTheProfileOnceUnlessForced() throws Exception {
        setApiLevel(31);
        // The system's assets lack the profile, so this first call dispatches NOT_FOUND and writes
        // nothing.
        ProfileSupport.installProfile(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }, Runnable::run, recorder, false);
        File profile = new File(app.getCacheDir(), "baseline.prof");
        ProfileSupport.installProfile(app, Runnable::run, recorder, false);
        // The written file is the API 31 tag followed by the test asset's bytes.
        assertArrayEquals("015\0baseline profile for the tests\n".getBytes(), Files.readAllBytes(profile.toPath()));
        assertTrue(profile.delete());
        // The digest file still matches, so this dispatches UNCHANGED and the deleted profile is
        // not rewritten.
        ProfileSupport.installProfile(app, Runnable::run, recorder, false);
        assertFalse(profile.exists());
        // Force skips the digest comparison and writes the profile again.
        ProfileSupport.installProfile(app, Runnable::run, recorder, true);
        assertTrue(profile.exists());
        // Runnable::run makes dispatch synchronous, so all four events are already recorded, in
        // call order.
        assertEquals(List.of(ProfileSupport.NOT_FOUND + " dexopt/baseline.prof", ProfileSupport.INSTALLED + " " + profile,
                ProfileSupport.UNCHANGED + " dexopt/baseline.prof", ProfileSupport.INSTALLED + " " + profile), events);
    }

    @Test
    public void openAssetStreamGivesNullForCompressedAndMissingAssets() throws Exception {
        // A missing asset gives null and no callback at all.
        assertNull(loader(Runnable::run).openAssetStream(app.getAssets(), "missing.prof"));
        assertTrue(events.isEmpty());
        // The test assets' compressed.txt gives null plus exactly one onCompressedAsset call.
        assertNull(loader(Runnable::run).openAssetStream(app.getAssets(), "compressed.txt"));
        assertEquals(List.of("compressed"), events);
    }

    @Test
    public void dispatchEventGoesThroughTheExecutor() {
        List<Runnable> queued = new ArrayList<>();
        // The executor only collects the task, so nothing is delivered until it runs. Code 7 is
        // none of the constants, yet it is passed through unchanged.
        loader(queued::add).dispatchEvent(7, "data");
        assertTrue(events.isEmpty());
        queued.get(0).run();
        assertEquals(List.of("7 data"), events);
    }

    @Test
    public void traceLabelsAreCutAt124Characters() {
        // 123 characters pass unchanged; at 124 the label gets "..." appended after the full text.
        TraceSections.beginSection("k".repeat(123));
        assertEquals("k".repeat(123), ShadowTrace.getCurrentSections().peek());
        TraceSections.beginSection("c".repeat(124));
        assertEquals("c".repeat(124) + "...", ShadowTrace.getCurrentSections().peek());
    }
}
