/*
 * Shows the signed-in user's personal page: the selected house, two counts from the user API, a
 * project banner image, a daily task banner and the current weather. The host must call
 * setUserApiHandle and setHandler, then push data in through refreshHouse and refreshAdsStatus.
 * refreshHouse stores the house list and the selected ids that the click handlers and the menu
 * later put into intents. getJdCount, getJdUnPaid and getBackground all build the same signed
 * request. Weather is fetched from onCreateView through init, parsed on the OkHttp callback and
 * passed to myHandler, which updates the views on the thread that owns that handler.
 */
package com.selrelio.estate.module.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.common.design.MaterialDialog;
import com.google.gson.Gson;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.Ads;
import com.selrelio.estate.entity.House;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.entity.Weather;
import com.selrelio.estate.module.family.FamilyMemberActivity;
import com.selrelio.estate.module.house.HouseListActivity;
import com.selrelio.estate.module.payrecord.PayRecordActivity;
import com.selrelio.estate.module.setting.SettingActivity;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.HttpUtil;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Picking a house in the dialog, or coming back from the house list with RESULT_OK, does not
 * refresh this fragment directly; it sends a message to the outer handler, and the label and
 * counts change only when refreshHouse is called.
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the house list screen; onActivityResult checks for it before forwarding
     * TAG_House_Back to the outer handler.
     */
    public static final int REQUEST_HOUSE = 1;
    private TextView mine_txt_house_selected;

    private SharedPreferences sharedPreferences;
    UserApiHandle userApiHandle;
    UserCache userCache;
    /**
     * Set only by refreshHouse. onClick reads it by position with valueAt, never by key, so dialog
     * item j always matches the j-th stored house.
     */
    SparseArray<House> houseList;
    User user;
    /**
     * Both ids stay 0 until refreshHouse runs or the user picks a house in the dialog, so intents
     * built before that carry "proId" or "houId" as 0.
     */
    private int selectProId;
    private int selectHouId;
    /**
     * Supplied by setHandler. The dialog listener and onActivityResult use it without a null
     * check, so it must be set before either can run.
     */
    Handler handler;
    public ImageView img_avatar;
    private ImageView proImg;
    private TextView mine_tv_jd_count;
    private TextView unpaidCount;
    private TextView tem;
    private TextView locationTv;
    //天气信息返回后更新显示
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only getWheather sends to myHandler, and it always sets obj to a parsed Weather, so
            // this cast matches every message.
            Weather weather = (Weather) msg.obj;
            tem.setText(weather.now.getTmp()+"°");
            locationTv.setText(weather.basic.getParent_city());
            setImg(weather.now.cond_code);
        }
    };


    private RelativeLayout layout_mine_task_status;
    private Button btn_mine_task_status_action;
    private TextView taskDo;
    private TextView taskUndo;
    private Button btnDo;
    private Button btnUndo;
    private ImageView weather;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine_fragment_main, container, false);
        mine_txt_house_selected = view.findViewById(R.id.mine_txt_house_selected);
        mine_txt_house_selected.setOnClickListener(this);
        View v = view.findViewById(R.id.mine_layout_family);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.mine_layout_houseinfo);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.mine_layout_accoutinfo);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.mine_layout_setting);
        v.setOnClickListener(this);
        v = view.findViewById(R.id.select_room);
        v.setOnClickListener(this);
        unpaidCount = view.findViewById(R.id.unpaid_count);
        mine_tv_jd_count = view.findViewById(R.id.mine_tv_jd_count);
        layout_mine_task_status = view.findViewById(R.id.layout_mine_task_status);
        taskDo = view.findViewById(R.id.task_do);
        taskUndo = view.findViewById(R.id.task_undo);
        // Only btnUndo gets a click listener here; updateTaskUI shows one of the two buttons at a
        // time.
        btnDo = view.findViewById(R.id.btn_mine_task_status_action_do);
        btnUndo = view.findViewById(R.id.btn_mine_task_status_action_undo);
        btnUndo.setOnClickListener(this);
        proImg = view.findViewById(R.id.pro_img);
        tem = view.findViewById(R.id.tem);
        locationTv = view.findViewById(R.id.location);
        weather = view.findViewById(R.id.weather);
        v = view.findViewById(R.id.notice);
        v.setOnClickListener(this);
        img_avatar = view.findViewById(R.id.mine_img_avatar);
        // Runs last because init sets the avatar background, which needs img_avatar to be looked
        // up first.
        init();
        return view;
    }

    private void init() {
        // userCache is created before the null-user return, so later methods that call
        // userCache.getUser() still have a cache object even when no user is stored.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        userCache = new UserCache(getContext());
        user = userCache.getUser();
        if (user == null) return;
        // sexType 1 and 2 choose the avatar drawable; any other value keeps the background set in
        // the layout.
        if (user.getSexType() == 1) {
            img_avatar.setBackgroundResource(R.drawable.img_default_head_boy);
        } else if (user.getSexType() == 2) {
            img_avatar.setBackgroundResource(R.drawable.girl);
        }
        // Only checks the permission and never requests it. When it is missing, or the network
        // provider has no last known fix, no weather request is made and the weather views keep
        // their layout values.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) getWheather(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.mine_txt_house_selected:
                // With no list yet, or an empty one, tapping the house label does nothing.
                if (houseList != null && houseList.size() > 0) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
                    // Items are built in the same valueAt order that the listener reads below. For
                    // example, a house with name "A" and number "101" is shown as "A 101".
                    String[] items = new String[houseList.size()];
                    for (int j = 0; j < houseList.size(); j++) {
                        items[j] = houseList.valueAt(j).getProBuiName() + " " + houseList.valueAt(j).getHouNo();
                    }
                    builder.setTitle("选择房屋");
                    builder.setItems(items, new MaterialDialog.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            // Sends the chosen house id in arg1 and also stores both ids locally,
                            // so the family, account and notice screens use the new house even
                            // before refreshHouse runs again.
                            Message msg = handler.obtainMessage(HomeActivity.TAG_SelectedHouse_fromMine);
                            msg.arg1 = houseList.valueAt(which).getHouId();
                            selectProId = houseList.valueAt(which).getProId();
                            selectHouId = houseList.valueAt(which).getHouId();
                            handler.sendMessage(msg);
                            return false;
                        }
                    });
                    builder.create().show();
                }
                break;
            case R.id.mine_layout_family:
                i = new Intent(getActivity(), FamilyMemberActivity.class);
                i.putExtra("houId", selectHouId);
                break;
            case R.id.mine_layout_houseinfo:
                i = new Intent(getActivity(), HouseListActivity.class);
                break;
            case R.id.mine_layout_accoutinfo:
                i = new Intent(getActivity(), PayRecordActivity.class);
                i.putExtra("houId", selectHouId);
                break;
            case R.id.mine_layout_setting:
                i = new Intent(getActivity(), SettingActivity.class);
                break;
            case R.id.btn_mine_task_status_action_undo:
                HomeActivity.setCurrentTab();
                break;
            case R.id.notice:
                i=new Intent(getActivity(), NotificationListActivity.class);
                i.putExtra("proId",selectProId);
                break;
            // The room selector opens the same SettingActivity as the settings row.
            case R.id.select_room:
                i=new Intent(getActivity(), SettingActivity.class);
                break;
        }
        // Only the house info screen is started for a result, so REQUEST_HOUSE can come back only
        // from there.
        if (v.getId() == R.id.mine_layout_houseinfo && i != null)
            startActivityForResult(i, REQUEST_HOUSE);
        else if (i != null)
            startActivity(i);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns this so the call can be chained after construction. While the handle is null,
     * refreshHouse skips all three network requests.
     */
    public Fragment setUserApiHandle(UserApiHandle userApiHandle) {
        this.userApiHandle = userApiHandle;
        return this;
    }

    /**
     * 获得缴度数
     */
    public void getJdCount(House house) {
        // Wraps the house id in a JSON map, for example {"houId":12}. Base64SecurityAction
        // transforms that text into post, and sign is the MD5 of post followed by the user's
        // random key. Both go into a BaseTransferEntity. The token is sent with a leading space
        // before "Bearer".
        Map<String, Object> params = new HashMap<>();
        params.put("houId", house.getHouId());
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String post = new Base64SecurityAction().doAction(json);
        String sign = MD5Util.encrypt(post + userCache.getUser().getRandomKey());
        BaseTransferEntity transferEntity = new BaseTransferEntity();
        transferEntity.setObject(post);
        transferEntity.setSign(sign);
        Log.e("LEE", JSON.toJSONString(transferEntity));
        userApiHandle.getJdCount(" Bearer " + userCache.getUser().getToken(), transferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    mine_tv_jd_count.setText(jsonObject.getString("jdCount"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Same signed request as getJdCount, keyed by houId, but the reply's top-level "unpaidCount"
     * field fills the unpaid count view.
     */
    public void getJdUnPaid(House house) {
        Map<String, Object> params = new HashMap<>();
        params.put("houId", house.getHouId());
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String post = new Base64SecurityAction().doAction(json);
        String sign = MD5Util.encrypt(post + userCache.getUser().getRandomKey());
        BaseTransferEntity transferEntity = new BaseTransferEntity();
        transferEntity.setObject(post);
        transferEntity.setSign(sign);
        Log.e("LEE", JSON.toJSONString(transferEntity));
        userApiHandle.getUnpaidCount(" Bearer " + userCache.getUser().getToken(), transferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    unpaidCount.setText(jsonObject.getString("unpaidCount"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Same signed request scheme, but keyed by the house's proId, so all houses of one project get
     * the same banner.
     */
    public void getBackground(House house) {
        Map<String, Object> params = new HashMap<>();
        params.put("proId", house.getProId());
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String post = new Base64SecurityAction().doAction(json);
        String sign = MD5Util.encrypt(post + userCache.getUser().getRandomKey());
        BaseTransferEntity transferEntity = new BaseTransferEntity();
        transferEntity.setObject(post);
        transferEntity.setSign(sign);
        Log.e("LEE", JSON.toJSONString(transferEntity));
        userApiHandle.getBackground(" Bearer " + userCache.getUser().getToken(), transferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    // The banner path sits inside "data", which is parsed again as its own JSON
                    // object before "proFilePath" is read.
                    jsonObject = JSONObject.parseObject(jsonObject.getString("data"));
                    Log.e("ImgUrl", String.valueOf(jsonObject.getString("proFilePath")));
                    String imgPath = jsonObject.getString("proFilePath");
                    // An empty or missing path shows the bundled banner. Otherwise Glide loads the
                    // URL center-cropped and falls back to the same banner if the load fails.
                    if ("".equals(imgPath) || imgPath == null) {
                        proImg.setImageResource(R.drawable.mine_banner);
                    } else {
                        Glide.with(getActivity())
                                .load(imgPath)
                                .centerCrop()
                                .error(R.drawable.mine_banner)
                                .into(proImg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Needs onCreateView to have run, since it sets the label, and needs a cached user. The user's
     * houseId is updated by removing the cached user and storing it again. The three requests are
     * sent only when setUserApiHandle has been called.
     */
    public void refreshHouse(House house, SparseArray<House> houseList) {
        this.houseList = houseList;
        selectProId = house.getProId();
        selectHouId = house.getHouId();
        mine_txt_house_selected.setText(house.getProBuiName() + " " + house.getHouNo());
        User user = userCache.getUser();
        user.setHouseId(selectHouId);
        userCache.removeUser();
        userCache.setUser(user);
        if (userApiHandle != null) {
            getJdCount(house);
            getJdUnPaid(house);
            getBackground(house);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Status becomes 0 as soon as one ad has a null or zero owId; otherwise it stays 1. An empty
     * list also gives 1. Example: owIds [5, null] give 0, while [5, 7] give 1.
     */
    public void refreshAdsStatus(List<Ads> list) {
        int status = 1;
        for (Ads ads : list) {
            if (ads.getOwId() == null || ads.getOwId() == 0) {
                status = 0;
                break;
            }
        }
        updateTaskUI(status);
    }

    /**
     * Status 0 shows the "to do" button and text on the ads background. Any other value shows a
     * toast saying today's task is completed and switches to the "done" button, text and
     * background.
     */
    public void updateTaskUI(int status) {
        if (status == 0) {
            layout_mine_task_status.setBackgroundResource(R.drawable.mine_banner_ads);
            btnDo.setVisibility(View.GONE);
            btnUndo.setVisibility(View.VISIBLE);
            taskDo.setVisibility(View.GONE);
            taskUndo.setVisibility(View.VISIBLE);
        } else {
            Tip.show("今日任务已完成");
            layout_mine_task_status.setBackgroundResource(R.drawable.mine_banner_ads_un);
            btnDo.setVisibility(View.VISIBLE);
            btnUndo.setVisibility(View.GONE);
            taskDo.setVisibility(View.VISIBLE);
            taskUndo.setVisibility(View.GONE);
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notice, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the same notification list as the notice view in onClick, with the current
            // project id.
            case R.id.menu_id_notice:
                Intent i=new Intent(getActivity(), NotificationListActivity.class);
                i.putExtra("proId",selectProId);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * 更换Toolbar中的Menu事件
     */
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener onMenuItemClickListener){
        if(getActivity()!=null){
            ((MobileActivity) getActivity()).setOnMenuItemClickListener(onMenuItemClickListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, toolbar item clicks are routed to onOptionsItemSelected, so the notice
        // item works from the activity's toolbar.
        setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops toolbar clicks from reaching this fragment while another
        // page is in front.
        setOnMenuItemClickListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed return from the house list sends nothing.
        if (requestCode == REQUEST_HOUSE && resultCode == Activity.RESULT_OK) {
            Message msg = handler.obtainMessage(HomeActivity.TAG_House_Back);
            handler.sendMessage(msg);
        }
    }

    /**
     * 获取气象信息
     */
    public void getWheather(Double latitude,Double longitude){
        // Latitude and longitude are joined as "lat,lon" by Double's string form. For example
        // 31.23 and 121.47 give location=31.23,121.47, appended to the host read from resources.
        String url=getString(R.string.weather_host)+"/s6/weather/now?location="+latitude+","+longitude+"&key=YOUR_HEWEATHER_KEY";
        HttpUtil.sendOkHttpRequest(url, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //得到服务器返回的具体内容
                String responseText = response.body().string();
                Log.e("Weather",responseText);
                //解析json格式的数据

                try {
                    // The reply holds a "HeWeather6" array. Only its first element is turned back
                    // into text and mapped onto Weather by Gson; a missing field or an empty array
                    // throws and is only printed.
                    org.json.JSONObject jsonlObject = new org.json.JSONObject(responseText);
                    org.json.JSONArray array = jsonlObject.getJSONArray("HeWeather6");
                    String weatherContent = array.getJSONObject(0).toString();
                    Gson gson=new Gson();
                    Weather weather = gson.fromJson(weatherContent, Weather.class);
                    Log.e("WeatherMessage",weather.basic.parent_city+"-"+ weather.now.getCond_txt()+"-"+ weather.now.tmp+"-"+weather.now.cond_code);
                    // The view update is passed through myHandler instead of running here, because
                    // this callback runs on the HTTP client's thread.
                    Message message = Message.obtain();
                    message.obj=weather;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // On failure no message is sent, so the temperature, city and icon keep their
                // previous values.
                Tip.show("获取天气信息失败！！");
            }
        });
    }
    /**
     * Several codes share one drawable: 104, the 200 to 213 range and the 500 range all use dark.
     * A code such as "305" gives rain. A code not listed in any case leaves the previous image in
     * place, now made visible.
     */
    public void setImg(String cond_code){
        // Shown again after an unknown condition hid it.
        weather.setVisibility(View.VISIBLE);
        switch (cond_code) {
            case "100":
                weather.setImageResource(R.drawable.qt);
                break;
            case "101":
            case "102":
            case "103":
                weather.setImageResource(R.drawable.qzdy);
                break;
            case "104":
            case "200":
            case "201":
            case "202":
            case "203":
            case "204":
            case "205":
            case "206":
            case "207":
            case "208":
            case "209":
            case "210":
            case "211":
            case "212":
            case "213":

                weather.setImageResource(R.drawable.dark);
                break;
            case "300":
            case "301":
            case "302":
            case "303":
            case "304":
                weather.setImageResource(R.drawable.lzy);
                break;
            case "305":
            case "306":
            case "307":
            case "308":
            case "309":
            case "310":
            case "311":
            case "312":
            case "313":
            case "314":
            case "315":
            case "316":
            case "317":
            case "318":
            case "399":
                weather.setImageResource(R.drawable.rain);
                break;
            case "400":
            case "401":
            case "402":
            case "403":
            case "404":
            case "405":
            case "406":
            case "407":
            case "408":
            case "409":
            case "410":
            case "499":
                weather.setImageResource(R.drawable.snow);
                break;
            case "500":
            case "501":
            case "502":
            case "503":
            case "504":
            case "506":
            case "507":
            case "508":
            case "509":
            case "510":
            case "511":
            case "512":
            case "513":
            case "514":
            case "515":
                weather.setImageResource(R.drawable.dark);
                break;
            case "900":
            case "901":
            case "999":
                // These three codes hide the icon but keep its space in the layout, because
                // INVISIBLE is used instead of GONE.
                weather.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
