/*
 * Shows the cached user's name, sex and ID number, and lets the user edit the name or the ID
 * through two other screens. Tapping a row starts UpdateNameActivity or UpdateIdNoActivity for a
 * result, tagged with REQUEST_NAME or REQUEST_ID. onActivityResult then writes the returned extras
 * back into the labels. The labels are filled from UserCache only once, in initView, so the cache
 * must be created before that call.
 */
package com.selrelio.estate.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.cache.UserCache;

public class PersonMessageActivity extends MobileActivity implements View.OnClickListener {
    /**
     * These request codes let onActivityResult tell which editor returned, so the two values must
     * differ.
     */
    public static final int REQUEST_NAME = 0X0001;
    public static final int REQUEST_ID =  0X0002;
    private TextView userName;
    private TextView userSex;
    private TextView userIdCard;
    UserCache userCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_message);
        setTitle("个人资料");
        userCache = new UserCache(this);
        initView();
    }

    private void initView(){
        userName = findViewById(R.id.user_name);
        userSex = findViewById(R.id.user_sex);
        userIdCard = findViewById(R.id.user_id);
        findViewById(R.id.user_name_layout).setOnClickListener(this);
        findViewById(R.id.user_id_layout).setOnClickListener(this);
        userName.setText(userCache.getUser().getName());
        userIdCard.setText(userCache.getUser().getIdCard());
        // Sex is stored as a code: 1 shows the male label, 2 shows the female label, and any other
        // value leaves the label as the layout set it.
        if (1 == userCache.getUser().getSexType()) {
            userSex.setText("男");
        }
        if (2 == userCache.getUser().getSexType()) {
            userSex.setText("女");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_name_layout: {
                Intent intent2 = new Intent(PersonMessageActivity.this, UpdateNameActivity.class);
                startActivityForResult(intent2, REQUEST_NAME);
                break;
            }
            case R.id.user_id_layout: {
                Intent intent2 = new Intent(PersonMessageActivity.this, UpdateIdNoActivity.class);
                startActivityForResult(intent2, REQUEST_ID);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            userName.setText(name);

        }else if (requestCode == REQUEST_ID && resultCode == RESULT_OK) {
            String id_no = data.getStringExtra("id");
            // A missing sex extra defaults to 0, which matches neither branch, so the current
            // label stays as it is.
            int sex = data.getIntExtra("sex", 0);
            if (1 == sex){
                userSex.setText("男");
            }else if (2 == sex){
                userSex.setText("女");
            }
            userIdCard.setText(id_no);

        }
    }
}
