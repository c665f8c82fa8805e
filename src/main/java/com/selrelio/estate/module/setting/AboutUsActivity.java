/*
 * Shows a static screen built from the activity_about_us layout with its title set, and does
 * nothing else.
 */
package com.selrelio.estate.module.setting;

import android.os.Bundle;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;

public class AboutUsActivity extends MobileActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitle("关于我们");
    }
}
