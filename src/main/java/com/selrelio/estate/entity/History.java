/*
 * A bean record of a house: count, date text, house id and type text, each with a getter and
 * setter and no checks.
 */
package com.selrelio.estate.entity;

/**
 * One bean record of a house: "获得" (gained) or "抵扣" (deducted).
 */
public class History {
    int count;
    String date;
    int houId;
    /**
     * Free text; nothing here limits it to the two labels.
     */
    String type;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getHouId() {
        return houId;
    }

    public void setHouId(int houId) {
        this.houId = houId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
