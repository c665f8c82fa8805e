/*
 * Drives home after login against the test server. It covers which house is selected, the two ways
 * back to login, stepping through a community's ads while the server's bean count rises, opening
 * picture ads, switching houses in the mine tab, and the weather panel. beans reads a house's
 * jdCount straight from the server so that each ad report can be seen, and shownFrom tells which
 * drawable resource an image view shows. Ads advance by idling the main looper in clock steps
 * through countDownTo. The video ad needs the MediaPlayer shadow configured before login. The
 * local click searches a fragment's view, where the base class's click searches an activity.
 */
package com.selrelio.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.MediaPlayer;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.Ads;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.module.home.FirstFragment;
import com.selrelio.estate.module.home.HomeActivity;
import com.selrelio.estate.module.home.MineFragment;
import com.selrelio.estate.module.home.PictureActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.jzvd.JZMediaManager;
import cn.jzvd.Jzvd;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Jobs 6 to 10: home, the ads, opening an ad, the mine tab, the weather. */
public class HomeTest extends AppTest {

    /**
     * Reads the bean count as the server holds it, so a test can wait for an ad report to land.
     */
    private static int beans(int houId) {
        return server.house(houId).getIntValue("jdCount");
    }

    /**
     * The resource id that the view's picture came from: the image drawable when one is set,
     * otherwise the background.
     */
    private static int shownFrom(View view) {
        return shadowOf(((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    @Test
    public void homeSelectsTheCachedOrFirstHouseAndAsksBeforeLeaving() {
        HomeActivity home = loginAs("13800000001", "123456");
        MineFragment mine = fragment(home, MineFragment.class);
        // The owner's first house is selected, and home opens on tab 1. Selecting tab 0 moves the
        // pager there, and the action bar stays shown.
        assertEquals("绿城花园 3-2-101", text(mine, R.id.mine_txt_house_selected));
        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(home.getSupportActionBar().isShowing());

        // Back asks for confirmation, and confirming finishes home.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = waitDialog(null);
        assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
        confirm(ask);
        assertTrue(home.isFinishing());

        // With house 201 cached, a home started with needGetUser fetches the user again and
        // selects that cached house.
        User user = new UserCache(home).getUser();
        user.setHouseId(201);
        new UserCache(home).setUser(user);
        HomeActivity again = follow(new Intent(home, HomeActivity.class).putExtra("needGetUser", true));
        waitUntil(() -> "阳光小区 1-1-101".equals(text(fragment(again, MineFragment.class), R.id.mine_txt_house_selected)));

        user.setHouseId(301); // no longer among the owner's houses: the first one is selected
        new UserCache(home).setUser(user);
        HomeActivity other = follow(new Intent(home, HomeActivity.class).putExtra("needGetUser", true));
        waitUntil(() -> "绿城花园 3-2-101".equals(text(fragment(other, MineFragment.class), R.id.mine_txt_house_selected)));
    }

    @Test
    public void anOwnerWithoutAHouseIsLoggedOut() {
        // Uses login rather than loginAs because no house label ever appears for this owner. Home
        // toasts the account error, starts login again and clears the cached user.
        HomeActivity home = login("13800000003", "111111");
        waitUntil(() -> "账号信息错误，请联系管理员或物业！".equals(toast()));
        assertEquals(LoginActivity.class.getName(), startedName(home));
        assertNull(new UserCache(home).getUser());
    }

    @Test
    public void aRefusedTokenReturnsToLogin() throws Exception {
        loginAs("13800000001", "123456");
        server.reset(); // a restarted server forgets every token
        // restart relaunches with the cached user, so login goes straight on to home. Home's
        // request with the old token is refused, and home then toasts, starts login, finishes and
        // clears the cache.
        HomeActivity home = restart();
        waitUntil(() -> "登录信息过期，请重新登录!!".equals(toast()));
        assertEquals(LoginActivity.class.getName(), startedName(home));
        assertTrue(home.isFinishing());
        assertNull(new UserCache(home).getUser());
    }

    @Test
    public void watchingTheAdsStepsThroughThemAndReportsEach() {
        // The device's video: it prepares at once and shows its first frame on start.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(30000, 0);
        video.scheduleInfoAtOffset(5, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Every MediaPlayer data source gets this 30-second media info, so the video ad can play
        // without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> video);
        HomeActivity home = loginAs("13800000001", "123456");
        FirstFragment first = fragment(home, FirstFragment.class);
        MineFragment mine = fragment(home, MineFragment.class);
        // Start appears once the ads have loaded. The counter shows none of the four watched, and
        // the mine tab shows the task as undone.
        waitUntil(() -> "Start".equals(text(first, R.id.next)));
        assertEquals("0/4", text(first, R.id.count));
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.task_undo).getVisibility());

        click(first.getView(), R.id.next);
        // Each ad viewed is reported, and the server adds to house 101's beans: from the seeded
        // 120 to 125 after the first ad and to 130 after the second.
        waitUntil(() -> beans(101) == 125);
        assertEquals("1/4", text(first, R.id.count));
        // The next ad can be taken only after a count-down that ends with the button reading Next.
        countDownTo(first, "Next");

        // A swipe up on the ad image also advances to the next ad, in place of the button.
        swipeUp(first.getView().findViewById(R.id.ads_imageview_main));
        waitUntil(() -> beans(101) == 130);
        assertEquals("2/4", text(first, R.id.count));
        countDownTo(first, "Next");
        click(first.getView(), R.id.next);
        // For the third ad only the counter is awaited; the bean total is checked again after the
        // video, at 140.
        waitUntil(() -> "3/4".equals(text(first, R.id.count)));
        countDownTo(first, "Next");
        click(first.getView(), R.id.next);
        assertEquals("4/4", text(first, R.id.count));
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.videoplayer).getVisibility());
        // The player needs a surface before it plays. Each pass moves the clock 10 ms, so the
        // scheduled rendering-start info fires and the player reaches the playing state.
        JZMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        Jzvd player = first.getView().findViewById(R.id.videoplayer);
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            return player.currentState == Jzvd.CURRENT_STATE_PLAYING;
        });
        waitUntil(() -> beans(101) == 140);

        // Three seconds of clock end the last ad. The complete panel shows, the button takes its
        // replay label, the mine tab shows the task done, and a task-finished toast appears.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitUntil(() -> first.getView().findViewById(R.id.complete).getVisibility() == View.VISIBLE);
        assertEquals("重新播放", text(first, R.id.next));
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.task_do).getVisibility());
        assertEquals("今日任务已完成", toast());

        // Replaying hides the complete panel and runs the count-down again, but the beans stay at
        // 140 afterwards.
        click(first.getView(), R.id.next);
        assertEquals(View.GONE, first.getView().findViewById(R.id.complete).getVisibility());
        countDownTo(first, "Next");
        assertEquals(140, beans(101));
    }

    @Test
    public void aPictureAdOpensFullScreenOrAsksForItsPage() {
        HomeActivity home = loginAs("13800000001", "123456");
        FirstFragment first = fragment(home, FirstFragment.class);
        waitUntil(() -> "Start".equals(text(first, R.id.next)));
        // After Start, the first ad is a picture with a page. Tapping it asks first, and
        // confirming starts a view intent for that page's address.
        click(first.getView(), R.id.next);
        click(first.getView(), R.id.ads_imageview_main);
        confirm(waitDialog(null));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/home-fair", browser.getDataString());

        // Once the 3-second count-down has run, the second ad is a picture without a page. A tap
        // opens it in PictureActivity with its file URL and the title checked here.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(first.getView(), R.id.next);
        click(first.getView(), R.id.ads_imageview_main);
        PictureActivity picture = follow(home);
        assertEquals("http://127.0.0.1:18080/files/ad2.jpg", picture.getIntent().getStringExtra("url"));
        assertEquals("查看图片", picture.getTitle().toString());
    }

    @Test
    public void mineTabShowsTheHouseAndSwitchesHouses() {
        // Appending 301 to the seeded owner's houses makes the house dialog list three entries.
        server.owner("13800000001").getJSONArray("houses").add(301); // a community with no ads
        HomeActivity home = loginAs("13800000001", "123456");
        MineFragment mine = fragment(home, MineFragment.class);
        FirstFragment first = fragment(home, FirstFragment.class);
        // The mine tab shows house 101's 120 beans, 2 unpaid items and the boy's default avatar.
        waitUntil(() -> "120".equals(text(mine, R.id.mine_tv_jd_count)) && "2".equals(text(mine, R.id.unpaid_count)));
        assertEquals(R.drawable.img_default_head_boy, shadowOf(mine.getView().findViewById(R.id.mine_img_avatar).getBackground()).getCreatedFromResId());

        click(mine.getView(), R.id.mine_txt_house_selected);
        AlertDialog dialog = waitDialog(null);
        // The dialog lists each of the owner's houses as the community name followed by building,
        // unit and room.
        assertEquals(Arrays.asList("绿城花园 3-2-101", "阳光小区 1-1-101", "翠苑新村 1-1-101"), Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
        // Picking the second house reloads the beans, the unpaid count and the ads, and caches 201
        // as the user's house. The banner image then comes from mine_banner.
        shadowOf(dialog).clickOnItem(1);
        waitUntil(() -> "58".equals(text(mine, R.id.mine_tv_jd_count)) && "0".equals(text(mine, R.id.unpaid_count))
                && "0/2".equals(text(first, R.id.count)));
        assertEquals("阳光小区 1-1-101", text(mine, R.id.mine_txt_house_selected));
        assertEquals(201, new UserCache(home).getUser().getHouseId());
        waitUntil(() -> shownFrom(mine.getView().findViewById(R.id.pro_img)) == R.drawable.mine_banner);

        // The undo task button switches the pager to the ads tab.
        click(mine.getView(), R.id.btn_mine_task_status_action_undo);
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        // A house without ads shows none of the last house's ads.
        click(mine.getView(), R.id.mine_txt_house_selected);
        // waitDialog is given the last dialog so that it waits for a new one. Picking 301 toasts
        // that no task was issued and hides the ad button and the image layout.
        AlertDialog houses = waitDialog(dialog);
        shadowOf(houses).clickOnItem(2);
        waitUntil(() -> "今日任务未下发".equals(toast()));
        assertEquals(View.GONE, first.getView().findViewById(R.id.next).getVisibility());
        assertEquals(View.GONE, first.getView().findViewById(R.id.ads_image_layout).getVisibility());
    }

    @Test
    public void weatherForTheDevicesLocation() {
        // The coarse-location grant and a last known network position let the mine tab ask for the
        // weather here. The reply supplies the temperature, the place name and the icon checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.3);
        here.setLongitude(120.1);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MineFragment mine = fragment(loginAs("13800000001", "123456"), MineFragment.class);
        waitUntil(() -> "12°".equals(text(mine, R.id.tem)));
        assertEquals("杭州", text(mine, R.id.location));
        assertEquals(R.drawable.qzdy, shownFrom(mine.getView().findViewById(R.id.weather)));
    }

    @Test
    public void adCounterTaskStatusAndWeatherIcons() {
        HomeActivity home = loginAs("13800000001", "123456");
        FirstFragment first = fragment(home, FirstFragment.class);
        MineFragment mine = fragment(home, MineFragment.class);
        waitUntil(() -> "Start".equals(text(first, R.id.next)));
        // Two of the four ads carry an owner id, so the counter reads 2/4 and the mine tab keeps
        // the task undone.
        java.util.List<Ads> ads = Arrays.asList(ad(1, "a.png", 1), ad(2, "b.jpg", null), ad(3, "c.gif", 1), ad(4, "d.mp4", null));
        first.refreshAdsList(ads);
        assertEquals("2/4", text(first, R.id.count));
        mine.refreshAdsStatus(ads);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.task_undo).getVisibility());
        // When every ad in the list has an owner id, the complete panel and the replay label show
        // at once, and the task shows as done.
        ads = Arrays.asList(ad(1, "a.png", 1), ad(3, "c.gif", 1));
        first.refreshAdsList(ads);
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.complete).getVisibility());
        assertEquals("重新播放", text(first, R.id.next));
        mine.refreshAdsStatus(ads);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.task_do).getVisibility());

        ImageView icon = mine.getView().findViewById(R.id.weather);
        // Each code shows the drawable asserted after it; for 999 the icon is made invisible
        // instead.
        mine.setImg("100");
        assertEquals(R.drawable.qt, shownFrom(icon));
        mine.setImg("213");
        assertEquals(R.drawable.dark, shownFrom(icon));
        mine.setImg("305");
        assertEquals(R.drawable.rain, shownFrom(icon));
        mine.setImg("499");
        assertEquals(R.drawable.snow, shownFrom(icon));
        mine.setImg("999");
        assertEquals(View.INVISIBLE, icon.getVisibility());
    }

    /** Lets the ad's count-down run, in steps of the clock, until the button shows the label. */
    private static void countDownTo(FirstFragment first, String label) {
        // Each pass moves the clock 100 ms while waitUntil sleeps 10 ms of real time, so the clock
        // runs ahead of waitUntil's ten-second real limit.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return label.equals(text(first, R.id.next));
        });
    }

    /**
     * Builds an ad with only an id, a file URL under the server's files path and an owner id; a
     * null owner id counts as not watched in the checks above.
     */
    private static Ads ad(int id, String file, Integer watchedBy) {
        Ads ads = new Ads();
        ads.setAdId(id);
        ads.setAdFilePath("http://127.0.0.1:18080/files/" + file);
        ads.setOwId(watchedBy);
        return ads;
    }

    /**
     * A down at y 400 and an up at y 100, 100 ms apart, make a 300-pixel upward movement that the
     * ad image takes as a swipe up.
     */
    private static void swipeUp(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the view under the given root, since the ad views are looked up in a fragment's view,
     * and idles the main looper so that work posted by the click runs.
     */
    private static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }
}
