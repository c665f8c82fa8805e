/*
 * Shows the family members of one house and lets the user view the house's invite code. On
 * creation, a background thread builds a request holding the house id. It encodes the request,
 * signs it with the cached user's key and sends it with the user's token. The response's list is
 * turned into User objects and passed through a Handler to the main thread. There the list fills
 * the ListView, and the add-member view is wired to open a dialog showing the invite code.
 */
package com.selrelio.estate.module.family;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.lib.util.Tip;
import com.common.design.MaterialDialog;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyMemberActivity extends MobileActivity {
	private ListView memberList;
	private View addMember;
	UserApiHandle userApiHandle;
	/**
	 * House id read from the "houId" intent extra; it is 0 when the extra is absent and is sent to
	 * the server as is.
	 */
	private int selectHouId;
	/**
	 * Rebuilt on each response, and the same list object is handed to the adapter through the
	 * message.
	 */
	List<User> userList;
	UserCache userCache;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_family_member);
		setTitle("家庭成员信息");
		 
		memberList = findViewById(R.id.member_list);
		userApiHandle = new UserApiHandle(FamilyMemberActivity.this);
		selectHouId = getIntent().getIntExtra("houId", 0);
		addMember = findViewById(R.id.add_member);
		userCache = new UserCache(FamilyMemberActivity.this);
		// The request is started off the main thread; any exception while building it, such as
		// from a missing cached user, is only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					getMember();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	private void getMember(){
		Map<String,Integer> oMap = new HashMap<String, Integer>();
		oMap.put("houId", selectHouId);
		// With houId 5 the payload becomes {"houId":5}, and this string, not the map, is what gets
		// encoded and signed.
		String json = JSON.toJSONString(oMap);
		Log.e("LEE", json);
		String ojson = new Base64SecurityAction().doAction(json);
		// The sign is taken over the encoded payload with the cached user's random key appended,
		// so changing the encoding or the concatenation order changes the sign.
		String sign =  MD5Util.encrypt(ojson + userCache.getUser().getRandomKey());
		BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
		baseTransferEntity.setObject(ojson);
		baseTransferEntity.setSign(sign);
		Log.e("LEE", JSON.toJSONString(baseTransferEntity));
		userApiHandle.getFamilyMember(" Bearer " + userCache.getUser().getToken(), baseTransferEntity, new Observer<String>() {

			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String t) {
				try{
						JSONObject joj = JSONObject.parseObject(t);
						// A response without "list" makes ja null and the loop throws; the catch
						// below tells the user.
						JSONArray ja = joj.getJSONArray("list");
						userList = new ArrayList<User>();
						// Each entry's fields map onto one User; getIntValue gives 0 when the id
						// or sex field is missing.
						for(int i = 0 ; i < ja.size(); i ++){
							JSONObject j = ja.getJSONObject(i);
							User user  = new User();
							user.setId(j.getIntValue("ow_id"));
							user.setBirday(j.getString("ow_bir_date"));
							user.setIdCard(j.getString("ow_id_card"));
							user.setPhone(j.getString("ow_phone"));
							user.setName(j.getString("ow_name"));
							user.setSexType(j.getIntValue("ow_sex"));
							user.setInviteCode(j.getString("invitate_code"));
							userList.add(user);
						}
						// Views are not touched here; the list goes to myHandler so that the
						// adapter is set on the main thread.
						Message m = Message.obtain();
						m.obj = userList;
						myHandler.sendMessage(m);
						
					}catch(Exception e){
						e.printStackTrace();
						Tip.show("获取信息失败");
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
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main looper.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final List<User> uList  = (List<User>)msg.obj;
			// The house's invite code comes with each member; with no member there is none to show.
			final String codeText = uList.isEmpty() ? "" : uList.get(0).getInviteCode();
			MemberAdapter memberAdapter = new MemberAdapter(FamilyMemberActivity.this,uList);
			memberList.setAdapter(memberAdapter);
			// The listener is only set once a response arrives; before that, tapping the
			// add-member view does nothing from this code.
			addMember.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						LayoutInflater li = LayoutInflater.from(FamilyMemberActivity.this);
						final View dialogView = li.inflate(R.layout.invite_code_layout, null);
						((TextView)dialogView.findViewById(R.id.code)).setText(codeText);
					    new MaterialDialog.Builder(FamilyMemberActivity.this)
					    .setContentView(dialogView,true)
					    .setCanceledOnTouchOutside(true)
					    .show();
				}
			});
		}
	};

}
