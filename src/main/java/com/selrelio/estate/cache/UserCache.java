/*
 * Persists the logged-in User as one Gson JSON string under the key "user" in a private
 * preferences file named "user". setUser overwrites that entry, removeUser deletes it, and getUser
 * rebuilds it, or returns null when it is absent or cannot be parsed.
 */
package com.selrelio.estate.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selrelio.estate.entity.User;

public class UserCache {
    SharedPreferences userSp;
    Gson gson;

    public UserCache(Context context) {
        userSp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public void setUser(User user) {
        userSp.edit().putString("user", gson.toJson(user)).commit();
    }

    public void removeUser() {
        userSp.edit().remove("user").commit();
    }

    public User getUser() {
        // The empty default makes a missing entry return null without any parsing attempt.
        String user = userSp.getString("user", "");
        if (TextUtils.isEmpty(user)) {
            return null;
        }
        try {
            return new Gson().fromJson(user, User.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
