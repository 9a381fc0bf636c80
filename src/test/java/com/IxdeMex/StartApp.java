/*
 * Launches IntroActivity, lets its delayed start run, then builds the activity it started from the
 * captured intent and writes PNG snapshots of each window and any open dialog.
 */
package com.IxdeMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: the application, then IntroActivity, whose fade-in runs on
 * into the activity it opens. Each screen shown is written to target/start-*.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The bitmap takes the view's laid-out size, so the view needs non-zero width and height or
     * createBitmap throws; PNG is lossless, so quality 100 changes nothing.
     */
    static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shot(intro.getWindow().getDecorView(), "intro");

        // Advancing the main looper 2.5 seconds runs the intro's delayed transition so the next
        // started activity can be read.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The class comes from the intent's component, so whatever the intro opens is built with
        // that intent.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shot(main.getWindow().getDecorView(), "main");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is shot only if one is showing after the second idle.
        if (dialog != null && dialog.isShowing()) {
            shot(dialog.getWindow().getDecorView(), "dialog");
        }
    }
}
