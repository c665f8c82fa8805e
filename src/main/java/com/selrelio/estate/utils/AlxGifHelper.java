/*
 * Shows a GIF from a URL, caching it in the app cache directory under a name built from the URL's
 * MD5, so a URL is downloaded again only while no non-empty copy exists. On a miss it downloads
 * into a sibling .part file while the wheel and percent text follow progress, renames the part
 * into place on success and hands the file to Glide; on failure it only replaces the text with an
 * error message. The caller's action runs right after the Glide request is started, not after the
 * image is drawn.
 */
package com.selrelio.estate.utils;

import android.view.View;
import android.widget.TextView;

import com.aldelin.lib.http.listener.SimpleHttpLoadListener;
import com.aldelin.lib.http.util.HttpSender;
import com.bumptech.glide.Glide;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;

import io.reactivex.functions.Action;
import pl.droidsonroids.gif.GifImageView;

/**
 * Downloads a gif into the cache once, showing the progress in the wheel and the text, then shows
 * it (Glide decodes it) at the given width and runs the action.
 */
public class AlxGifHelper {

    public static void displayImage(final String url, final GifImageView imageView, final ProgressWheel progressWheel,
                                    final TextView progressText, final int width, final Action onLoaded) {
        // Example: any URL gives gif_ plus 32 hex characters plus .gif, a fixed-length file name.
        final File file = new File(imageView.getContext().getCacheDir(), "gif_" + MD5Util.encrypt(url) + ".gif");
        // length() is 0 for a file that doesn't exist as well as an empty one, so one check covers
        // both.
        if (file.length() > 0) {
            show(file, imageView, width, onLoaded);
            return;
        }
        progressWheel.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressWheel.setProgress(0);
        progressText.setText("0%");
        // Downloading to .part keeps a half-written file from ever passing the length check above.
        final File part = new File(file.getPath() + ".part");
        HttpSender.downloadFile(url, part.getPath(), new SimpleHttpLoadListener() {
            @Override
            public void loading(int percent, long current, long total) {
                // percent runs 0 to 100 while the wheel takes 0 to 1: 50 becomes 0.5.
                progressWheel.setProgress(percent / 100f);
                progressText.setText(percent + "%");
            }

            @Override
            public void onSuccess(String data) {
                // Posting to the image view runs the rename and display on the main thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressWheel.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        part.renameTo(file);
                        show(file, imageView, width, onLoaded);
                    }
                });
            }

            @Override
            public void onFailure(Throwable err) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText("加载失败");
                    }
                });
            }
        });
    }

    private static void show(File file, GifImageView imageView, int width, Action onLoaded) {
        // override(width, width) asks Glide for a square of the given width.
        Glide.with(imageView.getContext()).asGif().load(file).override(width, width).into(imageView);
        try {
            // Action.run declares Exception, hence the catch around it.
            onLoaded.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
