/*
 * Shows the launch layout for 2.5 seconds, then opens LoginActivity and records firstlaunch as
 * false. It then finishes itself, so pressing back does not return to the splash.
 */
package com.selrelio.estate.module.enter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.FullScreenActivity;

public class LaunchActivity extends FullScreenActivity {
    /**
     * Created on the main thread, so the delayed runnable also runs there and can start
     * activities.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // getPreferences is scoped to this activity class, so firstlaunch lands in a file named
        // after LaunchActivity, not in shared app preferences.
        final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LaunchActivity.this, LoginActivity.class);
                LaunchActivity.this.startActivity(intent);

                SharedPreferences.Editor sp_editor = sp.edit();
                sp_editor.putBoolean("firstlaunch", false);
                sp_editor.commit();
                finish();
            }
        }, 2500);

    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash leaves no login screen to open.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
