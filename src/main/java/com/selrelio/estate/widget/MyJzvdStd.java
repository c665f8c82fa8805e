/*
 * Subclasses JzvdStd with only the XML-inflation constructor, adding no behavior.
 */
package com.selrelio.estate.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * The ads tab's video player.
 */
public class MyJzvdStd extends JzvdStd {

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
