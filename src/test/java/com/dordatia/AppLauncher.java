package com.dordatia;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.dordatia.view.frequency.FrequencyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: {@code mvn -q test -Dtest=AppLauncher -Dlauncher.input=440} (a tone
 * in Hz, or the path of a 16-bit WAV file; silence without one). Prints what the screen shows and
 * saves the window as target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Granted before start so the app's microphone permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(Microphone.of(System.getProperty("launcher.input", "")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // About one second in all: real sleeps let the recording thread deliver audio while the
        // looper runs the posted UI updates.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title:    " + bar.getTitle());
        System.out.println("Subtitle: " + bar.getSubtitle());
        for (FrequencyView meter : Microphone.shown(activity.getWindow().getDecorView(), FrequencyView.class)) {
            System.out.println("Meter:    " + meter.valueText);
        }

        View root = activity.getWindow().getDecorView();
        // setup() has laid out the window; a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under the buildDir property, or target when it is not set.
        File png = new File(System.getProperty("buildDir", "target"), "screen.png");

        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   " + png);
        activity.finish();
    }
}
