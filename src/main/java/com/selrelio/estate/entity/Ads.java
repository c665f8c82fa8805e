/*
 * Plain data holder for one ad record, with a getter and setter pair for each field and no logic
 * of its own. The numeric fields are boxed Integer, so any field that was never set stays null
 * rather than 0, and callers that unbox them must check for null first. adFilePath and
 * adExpiredTime are declared between the accessors but behave like every other field.
 */
package com.selrelio.estate.entity;

public class Ads {
    String adComment;
    String adAppInfo;
    String adDetailUrl;
    /**
     * Integer, not int: an id or status that was never assigned reads back as null. For example,
     * getAdType() on a fresh Ads returns null, and auto-unboxing that into an int throws
     * NullPointerException.
     */
    Integer adCompanyId;
    Integer adId;
    Integer adType;
    Integer owId;
    Integer houId;

    String adName;
    /**
     * pushTime, like adExpiredTime, is held as a raw String with no parsing or format check here.
     */
    String pushTime;
    Integer valiStatus;

    String owName;
    Integer adStatus;

    public Integer getAdStatus() {
        return adStatus;
    }

    public void setAdStatus(Integer adStatus) {
        this.adStatus = adStatus;
    }

    public Integer getAdCompanyId() {
        return adCompanyId;
    }

    public void setAdCompanyId(Integer adCompanyId) {
        this.adCompanyId = adCompanyId;
    }

    public String getOwName() {
        return owName;
    }

    public void setOwName(String owName) {
        this.owName = owName;
    }

    /**
     * Declared in the middle of the class; field position has no effect on how it is accessed.
     */
    String adFilePath;

    public String getAdFilePath() {
        return adFilePath;
    }

    public void setAdFilePath(String adFilePath) {
        this.adFilePath = adFilePath;
    }

    public Integer getHouId() {
        return houId;
    }

    public void setHouId(Integer houId) {
        this.houId = houId;
    }

    public Integer getValiStatus() {
        return valiStatus;
    }

    public void setValiStatus(Integer valiStatus) {
        this.valiStatus = valiStatus;
    }

    public Integer getAdType() {
        return adType;
    }

    public void setAdType(Integer adType) {
        this.adType = adType;
    }

    public String getAdExpiredTime() {
        return adExpiredTime;
    }

    public void setAdExpiredTime(String adExpiredTime) {
        this.adExpiredTime = adExpiredTime;
    }

    String adExpiredTime;

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public Integer getAdId() {
        return adId;
    }

    public void setAdId(Integer adId) {
        this.adId = adId;
    }

    public String getAdComment() {
        return adComment;
    }

    public void setAdComment(String adComment) {
        this.adComment = adComment;
    }

    public String getAdAppInfo() {
        return adAppInfo;
    }

    public void setAdAppInfo(String adAppInfo) {
        this.adAppInfo = adAppInfo;
    }

    public Integer getOwId() {
        return owId;
    }

    public void setOwId(Integer owId) {
        this.owId = owId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getAdDetailUrl() {
        return adDetailUrl;
    }

    public void setAdDetailUrl(String adDetailUrl) {
        this.adDetailUrl = adDetailUrl;
    }
}
