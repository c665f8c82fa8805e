package com.selrelio.estate.activity;

/**
 * The home screen's base: a MobileActivity, since the fragments it shows treat it as one.
 */
public class BaseActivity extends MobileActivity {
}
