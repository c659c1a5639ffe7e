package com.xyz.iconv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;

/** The phone around the app: storage, the media store and the user's grants, and a clock to wait on. */
class Phone {
    /** Points external storage at the folder, registers the media store and grants storage access. */
    static MediaStoreProvider setUp(File storage) {
        // The storage root and the public directory both point at the same folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under "media", the authority the MediaStore URIs use.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work; its clock
     * keeps up with the real one, so that delayed posts come due.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // After 15 s of real time the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass moves the looper clock 20 ms and then sleeps 20 ms, so the app's threads
            // get to run and the looper clock roughly keeps up with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Lets at least millis of real time pass with the main looper running; it cannot exceed the 15
     * s limit of waitFor.
     */
    static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
