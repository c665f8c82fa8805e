/*
 * Shows the agreement string resource under a fixed title in the shared activity_text layout,
 * which PrivacyActivity fills with another text.
 */
package com.selrelio.estate.module.register;

import android.os.Bundle;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;

/**
 * The user agreement.
 */
public class AgreeMentActivity extends MobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setTitle("用户协议");
        ((TextView) findViewById(R.id.text)).setText(R.string.agreement_text);
    }
}
