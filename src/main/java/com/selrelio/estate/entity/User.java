/*
 * A plain data holder for a user record: identity, contact, token and key, birthday, sex, house
 * and invite code, each with a getter and setter. The fields are package-private and unchecked, so
 * any value, including null, is stored as given.
 */
package com.selrelio.estate.entity;

public class User {
    int id;
    /**
     * The token is held as a string, and nothing here checks whether it is set.
     */
    String token;
    String randomKey;
    String idCard;
    String phone;
    String name;
    /**
     * The birthday is kept as text, and no format is enforced here.
     */
    String birday;
    /**
     * This is an int, while register sends sex as the String field owSex.
     */
    int sexType;
    int houseId;
    String inviteCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(String randomKey) {
        this.randomKey = randomKey;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirday() {
        return birday;
    }

    public void setBirday(String birday) {
        this.birday = birday;
    }

    public int getSexType() {
        return sexType;
    }

    public void setSexType(int sexType) {
        this.sexType = sexType;
    }

    public int getHouseId() {
        return houseId;
    }

    public void setHouseId(int houseId) {
        this.houseId = houseId;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
