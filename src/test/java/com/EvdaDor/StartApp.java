package com.EvdaDor;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.EvdaDor.Material.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import stubs.artserver.ArtServer;
import stubs.mediastore.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, doing only the host's part, and writes a screenshot of its
 * window to target/screenshot.png. Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        host(true);
        // The album-art search's servers, for the screens that reach it.
        ArtServer.ensureRunning();
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class)
                .setup().visible().get();
        // Lets the lists load and the album art arrive.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            idle(50);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot written to " + new File("target/screenshot.png").getAbsolutePath());
    }

    /**
     * The host's part: the sample music on external storage, the MediaStore stand-in, and the
     * storage permission as a user tapping Allow would grant it.
     */
    public static void host(boolean grantStorage) throws IOException {
        copy(new File("stubs/music"), Environment.getExternalStorageDirectory());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (grantStorage)
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory())
                copy(f, target);
            else
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper for the given time, giving background threads a moment too. */
    public static void idle(long millis) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
