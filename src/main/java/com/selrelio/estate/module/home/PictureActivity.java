/*
 * Opens a zoomable image viewer: the address comes from the Intent's "url" extra, and Glide loads
 * it asynchronously into the PhotoView.
 */
package com.selrelio.estate.module.home;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;

import uk.co.senab.photoview.PhotoView;

public class PictureActivity extends MobileActivity {

    private PhotoView imageView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        setTitle("查看图片");

        String url = getIntent().getStringExtra("url");

        imageView = findViewById(R.id.img);
        // Glide is bound to the view's context, so the load follows this activity's lifecycle.
        Glide.with(imageView.getContext())
                .load(url)
                .into(imageView);
    }
}
