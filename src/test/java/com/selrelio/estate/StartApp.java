/*
 * Launches the app, advances the main looper past the splash, and prints the class of the activity
 * reached. It then prints that activity's visible texts and saves its decor view as
 * target/screenshot.png.
 */
package com.selrelio.estate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): launches the app from its launcher intent against the stand-in
 * server, lets the splash run, prints the screen reached and its texts, and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // Runs the main looper's queued and delayed messages up to 2.5 s ahead, so the splash's
        // timed step runs before the next screen is looked up.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        activity = follow(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("[app] Activity: " + activity.getClass().getName());
        printTexts(root);
        // createBitmap throws if the decor view has zero width or height, so the view must already
        // be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] Screenshot: " + png);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text shows its hint instead. With no hint, String.valueOf gives "null",
            // which the next line skips.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) System.out.println("[app]   " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
