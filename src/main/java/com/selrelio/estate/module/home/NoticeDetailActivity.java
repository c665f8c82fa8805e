/*
 * Shows one notice taken entirely from the launching intent's title, content and date string
 * extras, with no lookup of its own; a missing extra leaves that view empty.
 */
package com.selrelio.estate.module.home;

import android.os.Bundle;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;

/**
 * One notice: the title, content and date given as extras.
 */
public class NoticeDetailActivity extends MobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        setTitle("通知详情");
        ((TextView) findViewById(R.id.notice_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.notice_content)).setText(getIntent().getStringExtra("content"));
        ((TextView) findViewById(R.id.notice_date)).setText(getIntent().getStringExtra("date"));
    }
}
