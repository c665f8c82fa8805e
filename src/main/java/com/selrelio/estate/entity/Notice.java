/*
 * Plain data holder for one notice, with getter and setter pairs only. The body text sits in the
 * field conten, and createTime, pushTime and expireTime are raw Strings with no parsing or
 * ordering check between them.
 */
package com.selrelio.estate.entity;

public class Notice {
    String noticeName;
    /**
     * The accessors keep the field name as spelled, getConten and setConten.
     */
    String conten;
    String createTime;
    String createUser;
    /**
     * proId and noticeId are primitive int, so a notice built without them reports 0 for each.
     */
    int proId;
    int noticeId;
    String pushTime;
    String expireTime;

    public String getConten() {
        return conten;
    }

    public void setConten(String conten) {
        this.conten = conten;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getNoticeName() {
        return noticeName;
    }

    public void setNoticeName(String noticeName) {
        this.noticeName = noticeName;
    }

    public int getProId() {
        return proId;
    }

    public void setProId(int proId) {
        this.proId = proId;
    }

    public int getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
}
