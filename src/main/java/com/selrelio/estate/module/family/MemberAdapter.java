/*
 * Adapts a list of User objects to rows of the family member list, showing each member's name,
 * phone and a head image chosen by sex. Rows are recycled through convertView. A ViewHolder is
 * kept in the view's tag, so the child views are looked up only when a row is first inflated.
 */
package com.selrelio.estate.module.family;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.entity.User;

import java.util.List;

public class MemberAdapter extends BaseAdapter{
	private FragmentActivity mContext;
	/**
	 * Held by reference; getCount and getView read this list directly each time.
	 */
	private List<User> userList;
	private ViewHolder viewHolder = null;
	
	public MemberAdapter(FragmentActivity activity, List<User> ul){
		this.mContext = activity;
		this.userList = ul;
	}
	
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row position rather than the
		// member.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.family_member_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.memberName = convertView.findViewById(R.id.member_name);
			viewHolder.memberPhone = convertView.findViewById(R.id.member_phone);
			viewHolder.sexImg = convertView.findViewById(R.id.sex_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.memberName.setText(userList.get(position).getName());
		viewHolder.memberPhone.setText(userList.get(position).getPhone());
		// Sex type 1 picks the boy image and 2 the girl image; for any other value the image stays
		// as the inflated or recycled row already had it.
		if(1 == userList.get(position).getSexType()){
			viewHolder.sexImg.setImageResource(R.drawable.img_default_head_boy);
		}else if(2 == userList.get(position).getSexType()){
			viewHolder.sexImg.setImageResource(R.drawable.img_default_head_girl);
		}
		return convertView;
	}
	
	class ViewHolder{
		 TextView memberName;	// 成员名称
		 TextView memberPhone;	//手机号
		 ImageView sexImg;
	}

}
