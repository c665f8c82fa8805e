package com.selrelio.estate.entity;

/**
 * The weather now: temperature, condition code and condition text.
 */
public class Now {
    public String tmp;
    public String cond_code;
    public String cond_txt;

    public String getTmp() {
        return tmp;
    }

    public String getCond_txt() {
        return cond_txt;
    }
}
