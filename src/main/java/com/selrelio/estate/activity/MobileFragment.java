package com.selrelio.estate.activity;

import android.support.v4.app.Fragment;

/**
 * A fragment shown in a MobileActivity.
 */
public class MobileFragment extends Fragment {

    public MobileActivity getMobileActivity() {
        return (MobileActivity) getActivity();
    }
}
