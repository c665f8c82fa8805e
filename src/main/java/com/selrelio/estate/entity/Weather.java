/*
 * Result holder pairing an api status string with Basic and Now parts.
 */
package com.selrelio.estate.entity;

public class Weather {

    public Basic basic;
    /**
     * api调用状态
     */
    public String status;
    public Now now;
}
