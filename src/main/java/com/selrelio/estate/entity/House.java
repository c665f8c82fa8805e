/*
 * Plain data holder for one house record, with getter and setter pairs only. Text fields such as
 * houArea and houCharge are Strings kept exactly as set, with no numeric parsing. The ids and
 * houJdCount are primitive int, so unset values read as 0 rather than null.
 */
package com.selrelio.estate.entity;

public class House {
    String houCharge;
    String proBuiName;
    String houArea;
    String houNo;
    String proName;
    String proAddress;
    /**
     * Primitive ints: 0 is indistinguishable from a value that was never set, so callers cannot
     * tell a missing owId from a real zero.
     */
    int houJdCount;
    int owId;
    int houId;
    int proId;

    public String getProAddress() {
        return proAddress;
    }

    public void setProAddress(String proAddress) {
        this.proAddress = proAddress;
    }

    public int getProId() {
        return proId;
    }

    public void setProId(int proId) {
        this.proId = proId;
    }

    public String getHouArea() {
        return houArea;
    }

    public void setHouArea(String houArea) {
        this.houArea = houArea;
    }

    public String getHouCharge() {
        return houCharge;
    }

    public void setHouCharge(String houCharge) {
        this.houCharge = houCharge;
    }

    public String getProBuiName() {
        return proBuiName;
    }

    public void setProBuiName(String proBuiName) {
        this.proBuiName = proBuiName;
    }

    public int getHouId() {
        return houId;
    }

    public void setHouId(int houId) {
        this.houId = houId;
    }

    public int getOwId() {
        return owId;
    }

    public void setOwId(int owId) {
        this.owId = owId;
    }

    public int getHouJdCount() {
        return houJdCount;
    }

    public void setHouJdCount(int houJdCount) {
        this.houJdCount = houJdCount;
    }

    public String getHouNo() {
        return houNo;
    }

    public void setHouNo(String houNo) {
        this.houNo = houNo;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }
}
