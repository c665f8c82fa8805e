package com.selrelio.estate.entity;

/**
 * Where a weather report is for.
 */
public class Basic {
    public String parent_city;

    public String getParent_city() {
        return parent_city;
    }
}
