/*
 * Binds a list of History records to pay_record_item rows showing the date, the type and a signed
 * amount. onDateChange replaces the backing list and redraws, so the owner can swap in a new query
 * result without creating a new adapter.
 */
package com.selrelio.estate.module.payrecord;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.entity.History;

import java.util.List;

public class PayRecordAdapter extends BaseAdapter {
    private FragmentActivity mContext;
    /**
     * Held by reference, not copied; getCount and getView read it directly.
     */
    private List<History> userList;

    public PayRecordAdapter(FragmentActivity context, List<History> histories) {
        mContext = context;
        userList = histories;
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
        return position;
    }

    /**
     * A single holder field shared by all calls; it only has to be valid within one getView call.
     */
    private ViewHolder viewHolder = null;

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // Child views are looked up once per inflated row and cached in the row's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_record_item, null);
            viewHolder = new ViewHolder();
            viewHolder.date = convertView.findViewById(R.id.pay_date);
            viewHolder.account = convertView.findViewById(R.id.gold_bean);
            viewHolder.type = convertView.findViewById(R.id.pay_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.date.setText(userList.get(pos).getDate());
        viewHolder.type.setText(userList.get(pos).getType());
        // "抵扣" records show the count with a minus sign and "获得" records with a plus sign; e.g. a
        // count of 20 shows as "-20" or "+20".
        if ("抵扣".equals(userList.get(pos).getType())) {
            viewHolder.account.setText("-" + userList.get(pos).getCount());
        } else if ("获得".equals(userList.get(pos).getType())) {
            viewHolder.account.setText("+" + userList.get(pos).getCount());
        }

        return convertView;
    }

    /**
     * Replaces the list reference and redraws every visible row from it.
     */
    public void onDateChange(List<History> histories) {
        this.userList = histories;
        this.notifyDataSetChanged();
    }

    class ViewHolder {
        TextView date;
        TextView type;
        TextView account;
    }
}
