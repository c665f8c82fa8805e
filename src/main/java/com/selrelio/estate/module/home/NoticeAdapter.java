/*
 * Adapts a list of Notice objects for a list view, one row per notice. getView inflates
 * notice_item only when no recycled row is passed in, then sets both text views every time, so a
 * reused row never keeps an earlier notice's text. The adapter keeps the caller's list reference
 * rather than a copy, and onDateChange swaps in a new list and asks the view to redraw.
 */
package com.selrelio.estate.module.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.entity.Notice;

import java.util.List;

/**
 * The notice list rows: title and date.
 */
public class NoticeAdapter extends BaseAdapter {
    private final Context mContext;
    private List<Notice> noticeList;

    public NoticeAdapter(Context context, List<Notice> notices) {
        mContext = context;
        noticeList = notices;
    }

    @Override
    public int getCount() {
        return noticeList.size();
    }

    @Override
    public Object getItem(int position) {
        return noticeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a notice when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list view adds the returned row to itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.notice_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.notice_title)).setText(noticeList.get(position).getNoticeName());
        ((TextView) convertView.findViewById(R.id.notice_date)).setText(noticeList.get(position).getPushTime());
        return convertView;
    }

    /**
     * Replaces the whole list reference; without notifyDataSetChanged the view would go on drawing
     * the old rows.
     */
    public void onDateChange(List<Notice> notices) {
        this.noticeList = notices;
        notifyDataSetChanged();
    }
}
