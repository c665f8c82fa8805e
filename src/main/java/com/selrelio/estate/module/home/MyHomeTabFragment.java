/*
 * Builds a fragment version of a two-tab home screen: it inflates a layout with tabs and a pager
 * and gives each tab a custom view. The pager is filled with two FirstFragment pages. TabLayout
 * and ViewPager are wired to follow each other. On each tab selection, and once at start, setTitle
 * puts a freshly inflated custom action bar view carrying that tab's title.
 */
package com.selrelio.estate.module.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileFragment;

import java.util.ArrayList;
import java.util.List;

public class MyHomeTabFragment extends MobileFragment {
    List<Fragment> fragments;
    MyPagerAdapter adapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Indexed by tab position, both for tab labels and for the adapter's page titles.
     */
    private String[] mTitle=new String[]{
      "主页","我的"
    };
    private ActionBar mActionBar;
    private TextView titleView;
    private View mActionView;

    /**
     * setTabs adds one tab per entry here, so mTitle must be at least this long.
     */
    private final int[] TAB_IMGS = { R.drawable.tab_workbench_selector, R.drawable.tab_mine_selector };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.activity_home,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMobileActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mTabLayout=view.findViewById(R.id.tabs);
        mViewPager=view.findViewById(R.id.viewpager);

        setTabs(mTabLayout, getActivity().getLayoutInflater(), mTitle, TAB_IMGS);
        // Both pages are separate FirstFragment instances, one per tab.
        fragments=new ArrayList<>();
        fragments.add(new FirstFragment());
        fragments.add(new FirstFragment());
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // host activity.
        adapter=new MyPagerAdapter(getChildFragmentManager(),fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                setTitle(mTitle[tab.getPosition()]);
            }


        });
        // Sets the first title directly, because the listener fires only when the selection
        // changes.
        setTitle(mTitle[0]);
    }
    /**
     * Each call inflates a new action bar view and replaces the previous custom view; the title is
     * set on the new one.
     */
    void setTitle(String title){
        mActionBar=((AppCompatActivity)getActivity()).getSupportActionBar();

        // The content view is passed only so the layout parameters resolve; the view is not
        // attached to it.
        mActionView= LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout,(ViewGroup)getActivity().findViewById(android.R.id.content),false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(mActionView, params);
        titleView= mActionView.findViewById(R.id.title);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        titleView.setText(title);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }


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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class MyPagerAdapter extends FragmentPagerAdapter{

        /**
         * Holds the caller's list, so changes to it show up in getItem and getCount.
         */
        List<Fragment> fragments;

        public MyPagerAdapter(FragmentManager fm,List<Fragment>list) {
            super(fm);
            this.fragments=list;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }
    }
}
