/*
 * Runs the owner's two-tab home screen (an ads page and a "mine" page) and routes every server
 * reply through one main-thread Handler. onCreate creates both fragments and gives them that
 * Handler. When the intent asks for it, it also fetches the user and the house list; a non-empty
 * list then moves through TAG_LoadedHouseList and TAG_SelectedHouse to an ad-list request, and
 * TAG_LoadedAdsList passes the ads to both fragments and starts caching their files. The fragments
 * post house choices, ad clicks and house edits back as messages. Each of the four requests
 * encodes its JSON parameters with Base64SecurityAction, signs them with the MD5 of that text plus
 * the user's random key, and sends the bearer token.
 */
package com.selrelio.estate.module.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.common.design.MaterialDialog;
import com.google.gson.Gson;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.BaseActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.Ads;
import com.selrelio.estate.entity.House;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {
	
	
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Static so that setCurrentTab, which is static, can reach the pager of the most recently
	 * created HomeActivity.
	 */
	private static ViewPager mViewPager;
	private TabLayout mTabLayout;
	/**
	 * Static and shared across instances: each onCreate overwrites both slots, and
	 * SectionsPagerAdapter reads pages from here.
	 */
	private static Fragment[] fragments = new Fragment[2];
	private static String[] sTitles = { "广告", "我的" };
	FirstFragment firstFragment;
	MineFragment mineFragment;
	private final int[] TAB_IMGS = { R.drawable.tab_workbench_selector, R.drawable.tab_mine_selector };
	private CloudPushService mPushService;
	UserApiHandle userApiHandle;
	UserCache userCache;
	int userId;
	SparseArray<House> houseList;
	List<Ads> adsList;
	Gson gson=new Gson();
	House selectedHouse;
	public static final int TAG_LoadedHouseList=101;
	public static final int TAG_SelectedHouse=102;
	public static final int TAG_LoadedAdsList=103;
	public static final int TAG_FinishTask=104;
	public static final int TAG_SelectedHouse_fromMine=111;
	public static final int TAG_ClickAds_fromFirst=112;
	public static final int TAG_House_Back=201;
	public static final int TAG_House_Refresh=202;
	public static final int TAG_House_Error=501;
	/**
	 * The Handler is created during field setup on the main thread, so the network callbacks below
	 * reach the UI only by posting these codes.
	 */
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TAG_LoadedHouseList:
					// Picks the cached user's house when the list contains it, otherwise the first
					// entry. SparseArray keeps keys sorted, so with keys {3, 5} and a cached id of
					// 7 the house with id 3 is chosen.
					User user=userCache.getUser();
					if(user!=null
							&&user.getHouseId()!=0)
						selectedHouse= houseList.get(user.getHouseId(), houseList.valueAt(0));
					else
						selectedHouse= houseList.valueAt(0);
					// Goes through the queue again so that choosing a house always loads its ads
					// and refreshes the mine page in one place.
					handler.sendEmptyMessage(TAG_SelectedHouse);
					break;
				case TAG_LoadedAdsList:

					// An empty list also clears the ads of the house shown before.
					firstFragment.refreshAdsList(adsList);
					if(adsList.size()==0){
						Tip.show("今日任务未下发");
					}else {
						mineFragment.refreshAdsStatus(adsList);
						new BitmapWorkerTask(adsList).execute();
					}
					break;
				case TAG_FinishTask:
					// Reloads ads for the house already selected, without changing the selection.
					getAdsList(selectedHouse);
					break;
				case TAG_SelectedHouse:
					getAdsList(selectedHouse);
					mineFragment.refreshHouse(selectedHouse, houseList);
					break;
				case TAG_SelectedHouse_fromMine:
					// arg1 carries the houId chosen on the mine page and is used as the
					// SparseArray key.
					int houId=msg.arg1;
					selectedHouse= houseList.get(houId);
					getAdsList(selectedHouse);
					mineFragment.refreshHouse(selectedHouse, houseList);
					break;
				case TAG_ClickAds_fromFirst:
					// arg1 carries the id of the ad that was clicked.
					int adId=msg.arg1;
					doClickAds(adId);
					break;
				case TAG_House_Back:
					refreshHouseList();
					break;
				case TAG_House_Refresh:
					// Uses the same selection rule as TAG_LoadedHouseList, but only the mine page
					// is refreshed and no new ad request is sent.
					User user1=userCache.getUser();
					if(user1!=null
							&&user1.getHouseId()!=0)
						selectedHouse= houseList.get(user1.getHouseId(), houseList.valueAt(0));
					else
						selectedHouse= houseList.valueAt(0);
					mineFragment.refreshHouse(selectedHouse, houseList);
					break;
				case TAG_House_Error:
					userCache.removeUser();
					Intent intent=new Intent(HomeActivity.this, LoginActivity.class);
					// NEW_TASK with CLEAR_TASK empties the task, so back cannot return to this
					// screen after the cached user is removed.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Tip.show("账号信息错误，请联系管理员或物业！");
					startActivity(intent);
					break;
			}
			super.handleMessage(msg);
		}
	};
	@Deprecated
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);//去掉logo 在系统的actionbar写在标题前面的logo...
		getSupportActionBar().hide();
		// initView sets the adapter before the fragments below exist. The pager asks the adapter
		// for pages only at its first layout, after onCreate returns, so the array is filled in
		// time.
		initView();
		
		mPushService= PushServiceFactory.getCloudPushService();
		userApiHandle=new UserApiHandle(this);
		userCache=new UserCache(this);
		firstFragment=new FirstFragment();
		mineFragment=new MineFragment();
		fragments[0]= firstFragment.setUserApiHandle(userApiHandle);
		fragments[1]=mineFragment.setUserApiHandle(userApiHandle);
		firstFragment.setHandler(handler);
		mineFragment.setHandler(handler);
		if(getIntent().getBooleanExtra("needGetUser", false)){
			// Resets the flag on the intent so later reads of it see false.
			getIntent().putExtra("needGetUser", false);
			refreshUserInfo();
		}
		// Binds the push account to the cached phone number. This also runs when refreshUserInfo
		// was skipped, and then uses whatever user is already cached.
		String account=userCache.getUser().getPhone();
		mPushService.bindAccount(account, new CommonCallback() {
			@Override
			public void onSuccess(String s) {
				Log.e("Bind", "bind account " + account + " success" + "\n");
			}

			@Override
			public void onFailed(String s, String s1) {
				Log.e("Bind", "bind account " + account + " failed." +
						"errorCode: " + s + ", errorMsg:" + s1);
			}
		});
	}
	/**
	 * Sends two requests back to back. The house-list request does not wait for the user-info
	 * reply, so it uses the owner id already in the cache. userId is set only here and in
	 * refreshHouseList, and doClickAds reads it.
	 */
	private void refreshUserInfo(){
		userId=userCache.getUser().getId();
		Map params = new HashMap();
		params.put("ownId", userCache.getUser().getId());
		String json1 = JSON.toJSONString(params);
		Log.e("LEE", json1);
		String s = new Base64SecurityAction().doAction(json1);
		String signStr = MD5Util.encrypt(s + userCache.getUser().getRandomKey());
		BaseTransferEntity b = new BaseTransferEntity();
		b.setObject(s);
		b.setSign(signStr);
		Log.e("LEE", b.toString());
		userApiHandle.getUserInfoByIdHide(" Bearer "+userCache.getUser().getToken(),b,new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String s) {
				// Copies the returned owner fields onto the cached user and saves it again.
				JSONObject jsonObject=JSONObject.parseObject(s);
				User user= userCache.getUser();
				user.setId(jsonObject.getIntValue("owId"));
				user.setIdCard(jsonObject.getString("owIdCard"));
				user.setPhone(jsonObject.getString("owPhone"));
				user.setName(jsonObject.getString("owName"));
				user.setName(jsonObject.getString("owName"));
				user.setBirday(jsonObject.getString("owBirDate"));
				user.setSexType(jsonObject.getIntValue("owSex"));
				userCache.setUser(user);
			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		});
		Map params2 = new HashMap();
		params2.put("currentPage", 1);
		params2.put("owId", userCache.getUser().getId());
		params2.put("pageCount", 100);
		String json2 = JSON.toJSONString(params2);
		Log.e("LEE", json2);
		String s2 = new Base64SecurityAction().doAction(json2);
		String signStr2 = MD5Util.encrypt(s2 + userCache.getUser().getRandomKey());
		BaseTransferEntity b2 = new BaseTransferEntity();
		b2.setObject(s2);
		b2.setSign(signStr2);
		Log.e("LEE", JSON.toJSONString(b2));
		userApiHandle.getHouseList(" Bearer "+userCache.getUser().getToken(),b2,new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String s) {
				JSONObject json = JSONObject.parseObject(s);
				JSONArray array= json.getJSONArray("list");
				// Keyed by houId, so a duplicate id in the reply keeps only the last house with
				// that id.
				houseList=new SparseArray<House>();
				if(array.size()==0){
					//账户信息错误
					handler.sendEmptyMessage(TAG_House_Error);
				}else {
					for (int i = 0; i < array.size(); i++) {
						House h = gson.fromJson(array.getString(i), House.class);
						houseList.put(h.getHouId(), h);
					}
					handler.sendEmptyMessage(TAG_LoadedHouseList);
				}
			}

			@Override
			public void onError(Throwable e) {
				// Any failure of this request is handled as an expired login: the user is cleared,
				// login opens, and this screen finishes.
				Tip.show("登录信息过期，请重新登录!!");
				Intent intent=new Intent(getApplication(),LoginActivity.class);
				userCache.removeUser();
				startActivity(intent);
				finish();
			}

			@Override
			public void onComplete() {

			}
		});
	}

	private void initView(){
		mViewPager = findViewById(R.id.viewpager);
		mTabLayout = findViewById(R.id.tabs);
		setTabs(mTabLayout, getLayoutInflater(), sTitles, TAB_IMGS);
		
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// The pager starts on index 1, the mine page.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
		mViewPager.setCurrentItem(1);
		mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);
				int pos = tab.getPosition();
				setTitle(sTitles[pos]);
				// The ads page shows the action bar and resumes playback only if leaving this tab
				// paused it. Any other tab pauses playback that is running and records that pause,
				// so a pause the user made stays in place.
				if (pos == 0) {
					if (firstFragment.isPauseWithTabOut) {
						firstFragment.isPauseWithTabOut = false;
						firstFragment.goOnPlay();
					}
					getSupportActionBar().show();

				} else {
					if (firstFragment.isOnPlaying()) {
						firstFragment.isPauseWithTabOut = true;
						firstFragment.goOnPause();
					}
					getSupportActionBar().hide();
				}
			}
		});

	}

	/**
	 * Adds one custom tab per image; sTitles must have at least as many entries as tabImgs.
	 */
	private void setTabs(TabLayout tablayout, LayoutInflater inflater, String[] sTitles, int[] tabImgs) {
		for (int i = 0; i < tabImgs.length; i++)
		{
			//设置tab上的文字
			TabLayout.Tab tab = tablayout.newTab();
			View view = inflater.inflate(R.layout.home_tab_item, null);
			tab.setCustomView(view);
			TextView txt_tabname = view.findViewById(R.id.txt_tab_item_name);
			txt_tabname.setText(sTitles[i]);
			ImageView imageView= view.findViewById(R.id.imageview);
			imageView.setImageResource(tabImgs[i]);
			tablayout.addTab(tab);
		}

	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return sTitles[position];
		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so that no handler case runs against the fragments after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and asks for confirmation. Confirming finishes this screen and
		// any LoginActivity still alive; the negative button only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			new MaterialDialog.Builder(this)
					.setTitle(R.string.tip)
					.setMessage(R.string.if_login_out)
					.setPositiveButton(new MaterialDialog.OnClickListener() {

						@Override
						public boolean onClick(DialogInterface dialog, int which) {
							HomeActivity.this.finish();
							if (LoginActivity.instance != null) {
								LoginActivity.instance.finish();
							}
							return false;
						}
					}).setNegativeButton(null).show();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Requests up to 100 ads from the first page for the given house.
	 */
	public void getAdsList(House house){
		Map params = new HashMap();
		params.put("houId", house.getHouId());
		params.put("currentPage", 1);
		params.put("pageCount", 100);
		String json1 = JSON.toJSONString(params);
		Log.e("LEE", json1);
		String s = new Base64SecurityAction().doAction(json1);
		String signStr = MD5Util.encrypt(s + userCache.getUser().getRandomKey());
		BaseTransferEntity b = new BaseTransferEntity();
		b.setObject(s);
		b.setSign(signStr);
		Log.e("LEE", JSON.toJSONString(b));
		userApiHandle.getNeedAdList(" Bearer "+userCache.getUser().getToken(),b,new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String s) {
				// Any exception while parsing is printed and no message is sent, so the fragments
				// keep the ads they already show.
				try {
					JSONObject json = JSONObject.parseObject(s);
					JSONArray array = json.getJSONArray("list");
					adsList = new ArrayList<Ads>();
					for (int i = 0; i < array.size(); i++) {
						JSONObject a = array.getJSONObject(i);
						Ads ads=new Ads();
						ads.setOwId(a.getInteger("owId"));
						ads.setAdFilePath(a.getString("adFilePath"));
						ads.setHouId(a.getInteger("houId"));
						ads.setAdId(a.getInteger("adId"));
						ads.setAdType(a.getInteger("adType"));
						ads.setAdDetailUrl(a.getString("adDetailUrl"));
						adsList.add(ads);
					}
					handler.sendEmptyMessage(TAG_LoadedAdsList);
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
	 * Reports a click with userId, the selected house and the ad id. The reply is parsed, and the
	 * result is not used.
	 */
	public void doClickAds(int adId){
		Map params = new HashMap();
		params.put("owId", userId);
		params.put("houId", selectedHouse.getHouId());
		params.put("adId", adId);
		String json1 = JSON.toJSONString(params);
		Log.e("LEE", json1);
		String s = new Base64SecurityAction().doAction(json1);
		String signStr = MD5Util.encrypt(s + userCache.getUser().getRandomKey());
		BaseTransferEntity b = new BaseTransferEntity();
		b.setObject(s);
		b.setSign(signStr);
		Log.e("LEE", JSON.toJSONString(b));
		userApiHandle.clickAd(" Bearer "+userCache.getUser().getToken(),b,new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String s) {
				try {
					JSONObject.parseObject(s);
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
	 * Rebuilds houseList from the server after a house change on the mine page. Errors are
	 * ignored, so the old list stays.
	 */
	private void refreshHouseList(){
		userId=userCache.getUser().getId();

		Map params = new HashMap();
		params.put("currentPage", 1);
		params.put("owId", userCache.getUser().getId());
		params.put("pageCount", 100);
		String json1 = JSON.toJSONString(params);
		Log.e("LEE", json1);
		String s = new Base64SecurityAction().doAction(json1);
		String signStr = MD5Util.encrypt(s + userCache.getUser().getRandomKey());
		BaseTransferEntity b = new BaseTransferEntity();
		b.setObject(s);
		b.setSign(signStr);
		Log.e("LEE", JSON.toJSONString(b));
		userApiHandle.getHouseList(" Bearer "+userCache.getUser().getToken(),b,new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String s) {
				JSONObject json = JSONObject.parseObject(s);
				JSONArray array= json.getJSONArray("list");
				houseList=new SparseArray<>();
				for (int i = 0; i < array.size(); i++) {
					House h = gson.fromJson(array.getString(i), House.class);
					houseList.put(h.getHouId(), h);
				}
				// With no house left, the owner is logged out as when home starts without one.
				handler.sendEmptyMessage(array.size()==0 ? TAG_House_Error : TAG_House_Refresh);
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
	 * Runs downloads off the main thread, one ad file after another in list order.
	 */
	class BitmapWorkerTask extends AsyncTask<Void, Void, Boolean>{
		public List<Ads> adsList;
		public BitmapWorkerTask(List<Ads> adsList) {
			this.adsList=adsList;
		}


		@Override
		protected Boolean doInBackground(Void... params) {
			// Downloads each ad file into the cache directory
			for (Ads ads :adsList) {
				String url=ads.getAdFilePath();
				// The cache file is named by the URL's last path segment, so two ads whose URLs
				// end in the same name share one file.
				File file=new File(getCacheDir(),getFileName(url));

				try {
					URL url_1 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url_1.openConnection();
					conn.setRequestMethod("GET");
					// Connecting and each read may each wait up to 5000 ms before an IOException
					// is thrown.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.connect();
					// try-with-resources closes both streams and finally always disconnects, even
					// when copying fails.
					try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					} finally {
						conn.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A partial copy would be shown as the ad; the ad's URL is used instead.
					file.delete();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			return null;
		}

	}
	/**
	 * Returns the text after the last "/"; for "a/b/x.jpg" it returns "x.jpg". With no slash,
	 * lastIndexOf gives -1, so the whole string is returned.
	 */
	public String getFileName(String pathandname){
		int start =pathandname.lastIndexOf("/");
			return pathandname.substring(start+1);
	}
	/**
	 * Switches the pager to the ads page.
	 */
	public static void setCurrentTab(){
	    mViewPager.setCurrentItem(0);
    }

}
