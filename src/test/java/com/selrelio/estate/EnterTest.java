package com.selrelio.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.module.enter.LaunchActivity;
import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.module.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;


public class EnterTest extends AppTest {

    @Test
    public void splashOpensLoginThenLoginGoesHome() {
        Activity launch = launch();
        assertTrue(launch instanceof LaunchActivity);
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        LoginActivity login = follow(launch);
        assertTrue(launch.isFinishing());

        type(login, R.id.accounts, "13800000001");
        type(login, R.id.password, "123456");
        click(login, R.id.sign_in_button);
        HomeActivity home = waitFollow(login);
        assertEquals("张伟", new UserCache(home).getUser().getName());
    }
}
