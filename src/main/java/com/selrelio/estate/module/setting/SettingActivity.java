/*
 * Opens one of three screens from the settings layout. Each of the three rows registers this
 * activity as its click listener, and onClick picks the target activity by the clicked view's id;
 * a view with any other id falls through the switch and does nothing.
 */
package com.selrelio.estate.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;

/**
 * The way in to personal details, the password change and about us.
 */
public class SettingActivity extends MobileActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("设置");
        // Each row id must exist in activity_setting, or findViewById returns null and this call
        // throws.
        findViewById(R.id.setting_person).setOnClickListener(this);
        findViewById(R.id.setting_password).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_person:
                startActivity(new Intent(this, PersonMessageActivity.class));
                break;
            case R.id.setting_password:
                startActivity(new Intent(this, UpdatePasswordActivity.class));
                break;
            case R.id.setting_about:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
        }
    }
}
