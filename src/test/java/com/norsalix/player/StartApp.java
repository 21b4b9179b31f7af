/*
 * Launches MainActivity through Robolectric's full lifecycle with the online flag already set. It
 * waits until either the home list or its empty view is visible, then advances the paused main
 * looper so pending frames can lay out the pages. It prints the action bar title and the visible
 * texts. It then lays the decor view out at the configured display size, draws it into a bitmap
 * and writes it as a PNG, failing the test if encoding fails.
 */
package com.norsalix.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norsalix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does (the launcher activity under Robolectric, against the server
 * stand-in), prints what the screen shows and saves it as target/screenshots/main.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // With the choreographer paused, frames run only when the looper clock moves, which is why
        // the idleFor below is needed before anything is read or drawn.
        ShadowChoreographer.setPaused(true);
        TestSupport.setOnline(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Either view counts as a finished launch: the home content or its empty state.
        TestSupport.waitUntil("the home screen", () -> TestSupport.shown(root.findViewById(R.id.ll_home))
                || TestSupport.shown(root.findViewById(R.id.fl_empty)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // frames: lay out the pages
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Screen texts: " + TestSupport.shownTexts(root));
        // At xhdpi (density 2) the 360dp by 640dp qualifiers give 720 by 1280 pixels; measuring
        // with EXACTLY makes the decor fill exactly that.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Real pixels reach the bitmap because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 is ignored; compress returns false if encoding
            // fails, which fails the test here.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
