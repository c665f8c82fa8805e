/*
 * Shows a house's ads one at a time, each a video, gif or still image, with a three-tick countdown
 * label before the next can be opened. refreshAdsList splits the ads into all ads and unread ones
 * (those without a positive owner id), then stages the first ad behind a prompt. A tap on the
 * button or an upward swipe runs startNextAds or replayAds, which report the ad id to the owner's
 * handler, display it and post the first countdown tick to adsHandler. When the last tick fires,
 * the handler either reinstalls the listeners for the next ad or reports that the list is
 * finished. The fields position, timeCount, unread and replayFlag are shared across these calls
 * and are reset only by refreshAdsList.
 */
package com.selrelio.estate.module.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.common.design.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.selrelio.estate.R;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.entity.Ads;
import com.selrelio.estate.utils.AlxGifHelper;
import com.selrelio.estate.widget.MyJzvdStd;

import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class FirstFragment extends Fragment {
    /**
     * Inflated once and reused, so every field bound in onViewCreated keeps pointing at the same
     * views when the fragment's view is created again.
     */
    private View mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view instead of inflating a fresh one.
        if (null == mContentView) {
            mContentView = inflater.inflate(R.layout.fragment_ads, null);
        }

        return mContentView;
    }
    /**
     * Bound here but not read anywhere in this class.
     */
    private View contenView;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Views are looked up on the cached mContentView rather than the passed view; the two are
        // the same object because onCreateView always returns mContentView.
        myJzvdStd = mContentView.findViewById(R.id.videoplayer);
        ads_image_layout = mContentView.findViewById(R.id.ads_image_layout);
        ads_imageview_main = mContentView.findViewById(R.id.ads_imageview_main);
        tv_ads_time = mContentView.findViewById(R.id.tv_ads_time);
        tv_progress = mContentView.findViewById(R.id.tv_progress);
        progress_wheel = mContentView.findViewById(R.id.progress_wheel);
        next = mContentView.findViewById(R.id.next);
        count = mContentView.findViewById(R.id.count);
        complete = mContentView.findViewById(R.id.complete);
        contenView = mContentView.findViewById(R.id.content);

        screenWidth = getScreenWidth(getActivity());

        // This is a static flag on the player library, so setting it affects every player in the
        // process, not just this fragment's.
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
    }

    /**
     * get screen width
     */
    public int getScreenWidth(Activity activity) {
        // Measures the default display of the given activity, in pixels; the result is passed to
        // AlxGifHelper when a gif is shown.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Type 1 shows the video player and hides the image layout; type 2 does the reverse; any other
     * value leaves both unchanged.
     */
    private void showVideoOrImage(int type) {
        if (type == 1) {
            myJzvdStd.setVisibility(View.VISIBLE);
            ads_image_layout.setVisibility(View.GONE);
        }else if (type == 2){
            myJzvdStd.setVisibility(View.GONE);
            ads_image_layout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes only a video this fragment paused itself in onPause; a video the user paused
        // stays paused, because the flag is false then.
        if (myJzvdStd.currentState == Jzvd.CURRENT_STATE_PAUSE && isPauseWithHomeBack) {
            isPauseWithHomeBack = false;
            goOnPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records that the pause came from leaving the screen, so onResume knows to continue
        // playback.
        if (isOnPlaying()) {
            goOnPause();
            isPauseWithHomeBack = true;
        }
    }

    /**
     * Null-safe, so it can be called before onViewCreated has bound the player.
     */
    public boolean isOnPlaying() {
        return myJzvdStd != null && myJzvdStd.currentState == Jzvd.CURRENT_STATE_PLAYING;
    }

    public void goOnPlay() {
        JzvdStd.goOnPlayOnResume();
    }

    public void goOnPause() {
        JzvdStd.goOnPlayOnPause();
    }

    @Override
    public void onDestroy() {
        // Uses the same pause-and-flag steps as onPause before the player is released.
        if (isOnPlaying()) {
            goOnPause();
            isPauseWithHomeBack = true;
        }
        // Releases the player and drops pending countdown ticks, so neither outlives the fragment.
        Jzvd.releaseAllVideos();
        adsHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * True while replaying ads that were all watched already; it picks which listeners the
     * countdown reinstalls, and replayAds then reads from the full list.
     */
    private boolean replayFlag = false;
    private MyJzvdStd myJzvdStd;
    private RelativeLayout ads_image_layout;
    private GifImageView ads_imageview_main;
    private TextView tv_ads_time;
    private TextView tv_progress;
    private ProgressWheel progress_wheel;
    private Button next;
    /*计数*/
    private TextView count;
    private TextView complete;
    UserApiHandle userApiHandle;
    Handler handler;
    String videoUrl = "http://jzvd.nathen.cn/342a5f7ef6124a4a8faf00e738b8bee4/cf6d9db0bd4d41f59d09ea0a81e918fd-5287d2089db37e62345123a1be272f8b.mp4";
    String imgUrl = "http://jzvd-pic.nathen.cn/jzvd-pic/1bb2ebbe-140d-4e2e-abd2-9e7e564f71ac.png";
    /**
     * Set in onPause and cleared in onResume; onDestroy also sets it.
     */
    public boolean isPauseWithHomeBack = false;
    public boolean isPauseWithTabOut = false;
    /**
     * Unread ads only; in replay mode replayAds points it at adsListTotal instead.
     */
    public List<Ads> adsList;
    public List<Ads> adsListTotal;
    /**
     * Size of the full list; used as the denominator of the counter text.
     */
    private int total;
    /**
     * Ads still unwatched, counted down by startNextAds each time an ad is shown; the counter
     * shows total - unread as the watched count.
     */
    private int unread;

    /**
     * Returns this, so the call can be chained right after the fragment is created.
     */
    public Fragment setUserApiHandle(UserApiHandle userApiHandle){
        this.userApiHandle = userApiHandle;
        return this;
    }

    /**
     * Owner's handler. It receives TAG_ClickAds_fromFirst with an ad id and TAG_FinishTask after
     * the last ad's countdown ends.
     */
    public void setHandler(Handler handler){
        // Must be set before any ad is advanced, because startNextAds, replayAds and the countdown
        // all send to it without a null check.
        this.handler = handler;
    }

    /**
     * Filled in onViewCreated, so it is 0 until then.
     */
    int screenWidth;

    /**
     * Replaces both lists and restarts from the first unread ad. If an ad was already under way
     * (position at or above 0), playback is paused and pending countdown ticks are cleared and the
     * countdown reset first, so a stale tick cannot act on the new list. An empty list shows no ad.
     */
    public void refreshAdsList(List<Ads> list) {
        if (position >= 0) {
            goOnPause();
            adsHandler.removeCallbacksAndMessages(null);
            timeCount = 3;
        }
        // Fresh lists, so the owner can keep or change the list it passed without affecting this
        // fragment.
        adsList = new ArrayList<>();
        adsListTotal = new ArrayList<>();
        position = -1;
        for (Ads ads : list) {
            adsListTotal.add(ads);
            // Updated on every item, so it ends equal to the list size.
            total = adsListTotal.size();
            //过滤到已看过
            if ((ads.getOwId() != null && ads.getOwId() > 0)) {

            } else {
                adsList.add(ads);

                // Only assigned when an unread ad is added, so with no unread ads it keeps the
                // value from an earlier call.
                unread = adsList.size();
            }
        }

        // Three cases: some unread ads start normal viewing; an empty input hides everything; a
        // list with every ad watched goes into replay mode.
        if (adsList.size() > 0) {
            count.setVisibility(View.VISIBLE);
            complete.setVisibility(View.GONE);
            // This text is replaced straight away by startNextAds(false). For example, with total
            // 5 and unread 3 the prompt ends up showing 2/5.
            count.setText((total - unread - 1) + "/" + total);
            next.setVisibility(View.VISIBLE);
            replayFlag = false;
            startNextAds(false);
        } else if (adsListTotal.isEmpty()) {
            // No ad for this house: nothing is shown and there is nothing to tap or replay.
            count.setVisibility(View.GONE);
            complete.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            myJzvdStd.setVisibility(View.GONE);
            ads_image_layout.setVisibility(View.GONE);
        } else {
            // Every ad is already watched: the completed marker shows and the button offers
            // replay, and replayAds(false) stages the first ad from the full list.
            complete.setVisibility(View.VISIBLE);
            next.setText("重新观看");
            replayFlag = true;
            count.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);
            replayAds(false);
        }
    }

    /**
     * Countdown driver. Each ad posts message 0 once, 1000 ms after it starts, and the handler
     * re-posts itself until the count runs out.
     */
    private Handler adsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Starting from timeCount 3, the ticks show 2, then 1, and the third tick, about three
            // seconds in, reaches 0 and ends the countdown.
            if (msg.what == 0) {
                // Pre-decrements the shared counter, so it must be reset to 3 before the next ad's
                // countdown begins, as the else branch does.
                int i = getTimeCount();
                if (i > 0) {
                    next.setText(i + "");
                    adsHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    timeCount = 3;
                    // position is the index of the ad on screen, so position + 1 at or above the
                    // size means that ad was the last one.
                    if (adsList.size() <= position + 1) {//最后一个
                        handler.sendEmptyMessage(HomeActivity.TAG_FinishTask);
                        next.setText("重新播放");
                    } else {
                        next.setText("Next");
                        // Hands control back to the user for the next ad, using the replay or the
                        // normal listeners to match the current mode.
                        if (replayFlag) {
                            next.setOnClickListener(replayListener);
                            ads_imageview_main.setOnTouchListener(replayTouch);
                            myJzvdStd.setOnTouchListener(replayTouch);
                        } else {
                            next.setOnClickListener(nextBtnClickListener);
                            ads_imageview_main.setOnTouchListener(nextTouch);
                            myJzvdStd.setOnTouchListener(nextTouch);
                        }
                    }
                }
            }
        }
    };
    /**
     * Index of the ad on screen, or -1 before the first. Both prompt paths step it back by one, so
     * the following call lands on the ad already showing.
     */
    int position = -1;


    /**
     * Before advancing, it clears every listener so that a second tap or swipe cannot skip an ad
     * while this one loads.
     */
    View.OnClickListener nextBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.next) {
                next.setText("loading");
                next.setOnClickListener(null);
                ads_imageview_main.setOnTouchListener(null);
                myJzvdStd.setOnTouchListener(null);
                ads_image_layout.setOnTouchListener(null);
                startNextAds(true);
            }
        }
    };

    /**
     * Same as nextBtnClickListener but continues replay mode, and also hides the completed marker.
     */
    View.OnClickListener replayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.next) {
                next.setText("loading");
                complete.setVisibility(View.GONE);
                next.setOnClickListener(null);
                ads_imageview_main.setOnTouchListener(null);
                myJzvdStd.setOnTouchListener(null);
                ads_image_layout.setOnTouchListener(null);
                replayAds(true);
            }
        }
    };

    /**
     * Three ticks per ad; see adsHandler.
     */
    private int timeCount = 3;

    private int getTimeCount() {
        timeCount--;
        return timeCount;
    }

    /**
     * Shared by both touch listeners: ACTION_DOWN stores the start and ACTION_UP compares against
     * it.
     */
    float startY = 0;
    float endY = 0;

    /**
     * An upward swipe of more than 10 px starts the next replayed ad. For example, down at y 500
     * and up at y 480 gives -20, whose absolute value 20 passes the check.
     */
    View.OnTouchListener replayTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    endY = event.getY();
                    if (endY - startY < 0) {
                        float abs = Math.abs(endY - startY);
                        if (abs > 10) {
                            next.setOnClickListener(null);
                            complete.setVisibility(View.GONE);
                            ads_imageview_main.setOnTouchListener(null);
                            myJzvdStd.setOnTouchListener(null);
                            ads_image_layout.setOnTouchListener(null);
                            replayAds(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    break;
            }
            // Consuming every event means the view's own onTouchEvent never runs, so the image's
            // click listener cannot fire while this listener is installed.
            return true;
        }
    };

    /**
     * Same swipe test as replayTouch, but advances through the unread list with startNextAds.
     */
    View.OnTouchListener nextTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    endY = event.getY();
                    if (endY - startY < 0) {
                        float abs = Math.abs(endY - startY);
                        if (abs > 10) {
                            next.setOnClickListener(null);
                            ads_imageview_main.setOnTouchListener(null);
                            myJzvdStd.setOnTouchListener(null);
                            ads_image_layout.setOnTouchListener(null);
                            startNextAds(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    startY = event.getY();
                    break;
            }
            return true;
        }
    };

    /**
     * Advances to the next ad. Every ad (gif, jpg, png, mp4) gets the Start prompt first, counts as
     * watched once shown (reported to the owner's handler) and starts the countdown; a video ad
     * plays in the player.
     */
    private void startNextAds(boolean autoPlay) {
        // Requires position + 1 to be a valid index into adsList; the countdown only offers a
        // further step when another ad remains.
        position++;
        String adFilePath = adsList.get(position).getAdFilePath();
        boolean isVideo = adFilePath.endsWith("mp4");
        // An ad whose path ends in any other suffix gets no display, no report and no countdown.
        if (isVideo || adFilePath.endsWith("gif") || adFilePath.endsWith("jpg") || adFilePath.endsWith("png")) {
            showVideoOrImage(isVideo ? 1 : 2);
            if (autoPlay) {
                // The ad id goes to the owner as arg1 when the ad is opened, before its media is
                // loaded.
                Message message = handler.obtainMessage(HomeActivity.TAG_ClickAds_fromFirst);
                message.arg1 = adsList.get(position).getAdId();
                handler.sendMessage(message);
            } else {
                // Prompt path: the ad's view type is already showing, but position is stepped back
                // so the user's tap or swipe opens this same ad.
                position = position - 1;
                next.setText("Start");
                count.setText((total - unread) + "/" + total);
                next.setOnClickListener(nextBtnClickListener);
                ads_imageview_main.setOnTouchListener(nextTouch);
                myJzvdStd.setOnTouchListener(nextTouch);
                ads_image_layout.setOnTouchListener(nextTouch);
                return;
            }
            // For videos and still images, unread and the counter change at once; for gifs they
            // change only in the callback.
            if (isVideo) {
                myJzvdStd.setUp(adFilePath, "", Jzvd.SCREEN_WINDOW_NORMAL);
                myJzvdStd.startVideo();
                next.setText("");
                unread = unread - 1;
                count.setText((total - unread) + "/" + total);
                adsHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (adFilePath.endsWith("gif")) {
                // The count update and the countdown live in this Action, so they run only when
                // AlxGifHelper invokes it.
                AlxGifHelper.displayImage(adFilePath, ads_imageview_main, progress_wheel, tv_progress, screenWidth, new Action() {
                    @Override
                    public void run() throws Exception {
                        next.setText("");
                        unread = unread - 1;
                        count.setText((total - unread) + "/" + total);
                        adsHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                });
            } else {
                next.setText("");
                unread = unread - 1;
                count.setText((total - unread ) + "/" + total);
                // Looks in the cache dir for a file named after the URL's last path segment, and
                // only falls back to loading the URL with Glide when no such file exists.
                File file = new File(getActivity().getCacheDir(), getFileName(adFilePath));
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ads_imageview_main.setImageBitmap(bitmap);
                }else {
                    Glide.with(ads_imageview_main.getContext()).load(adFilePath).into(ads_imageview_main);
                }
                adsHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        // The prompt path returns before this point, so staging an ad leaves whatever click
        // listener an earlier call set on the image.
        final String url = adFilePath;
        final boolean isPic = url.endsWith("jpg") || url.endsWith("png");

        // Opening is only for jpg and png ads. This listener only fires once the touch listeners
        // on the image have been cleared, since they consume every touch.
        ads_imageview_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPic) {
                    // position is read at click time, so the detail URL belongs to the ad showing
                    // then, not necessarily the one this listener was made for.
                    if (adsList.get(position).getAdDetailUrl() != null && !"".equals(adsList.get(position).getAdDetailUrl())) {
                        new MaterialDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("是否跳转广告页面")
                                .setPositiveButton("确定", new MaterialDialog.OnClickListener() {
                                    @Override
                                    public boolean onClick(DialogInterface v, int which) {
                                        String strUrl = adsList.get(position).getAdDetailUrl().trim();
                                        Uri uri = Uri.parse(strUrl.startsWith("http://") || strUrl.startsWith("https://") ? strUrl : "http://" + strUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        return false;
                                    }
                                })
                                .setNegativeButton("取消", new MaterialDialog.OnClickListener() {
                                    @Override
                                    public boolean onClick(DialogInterface v, int which) {
                                        return false;
                                    }
                                }).create().show();

                    } else {
                        // With no detail URL, the picture itself opens full-screen, passed as the
                        // url extra.
                        Intent intent = new Intent(getActivity(), PictureActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Replay counterpart of startNextAds: the same display steps, but it leaves unread and the
     * counter alone and installs the replay listeners.
     */
    private void replayAds(boolean autoPlay) {
        position++;
        // In replay mode it reads from the full list, including ads already watched.
        if (replayFlag) {
            adsList = adsListTotal;
        }
        String adFilePath = adsList.get(position).getAdFilePath();
        boolean isVideo = adFilePath.endsWith("mp4");
        if (isVideo || adFilePath.endsWith("gif") || adFilePath.endsWith("jpg") || adFilePath.endsWith("png")) {
            showVideoOrImage(isVideo ? 1 : 2);
            if (autoPlay) {
                Message message = handler.obtainMessage(HomeActivity.TAG_ClickAds_fromFirst);
                message.arg1 = adsList.get(position).getAdId();
                handler.sendMessage(message);
            } else {
                // The same step back as in startNextAds, so the user's replay tap lands on this
                // ad.
                position = position - 1;
                next.setText("重新播放");
                next.setOnClickListener(replayListener);
                ads_imageview_main.setOnTouchListener(replayTouch);
                myJzvdStd.setOnTouchListener(replayTouch);
                ads_image_layout.setOnTouchListener(replayTouch);
                return;
            }
            if (isVideo) {
                myJzvdStd.setUp(adFilePath, "", Jzvd.SCREEN_WINDOW_NORMAL);
                myJzvdStd.startVideo();
                next.setText("");
                adsHandler.sendEmptyMessageDelayed(0, 1000);
            } else if (adFilePath.endsWith("gif")) {
                AlxGifHelper.displayImage(adFilePath, ads_imageview_main, progress_wheel, tv_progress, screenWidth, new Action() {
                    @Override
                    public void run() throws Exception {
                        next.setText("");
                        adsHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                });
            } else {
                next.setText("");
                File file = new File(getActivity().getCacheDir(), getFileName(adFilePath));
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    ads_imageview_main.setImageBitmap(bitmap);
                }else {
                    Glide.with(ads_imageview_main.getContext()).load(adFilePath).into(ads_imageview_main);
                }
                adsHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        // As in startNextAds, the prompt path returns before a click listener is set here.
        final String url = adFilePath;
        final boolean isPic = url.endsWith("jpg") || url.endsWith("png");

        ads_imageview_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPic) {
                    if (adsList.get(position).getAdDetailUrl() != null && !"".equals(adsList.get(position).getAdDetailUrl())) {
                        new MaterialDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("是否跳转广告页面")
                                .setPositiveButton("确定", new MaterialDialog.OnClickListener() {
                                    @Override
                                    public boolean onClick(DialogInterface v, int which) {
                                        String strUrl = adsList.get(position).getAdDetailUrl().trim();
                                        Uri uri = Uri.parse(strUrl.startsWith("http://") || strUrl.startsWith("https://") ? strUrl : "http://" + strUrl);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        return false;
                                    }
                                })
                                .setNegativeButton("取消", new MaterialDialog.OnClickListener() {
                                    @Override
                                    public boolean onClick(DialogInterface v, int which) {
                                        return false;
                                    }
                                }).create().show();

                    } else {
                        Intent intent = new Intent(getActivity(), PictureActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Returns the text after the last slash, or the whole string if it has no slash; for example,
     * a/b/c.png gives c.png.
     */
    public String getFileName(String pathandname) {
        return pathandname.substring(pathandname.lastIndexOf("/") + 1);
    }


}
