package com.selrelio.estate.security;

/**
 * The body of a signed request: the Base64 form of the JSON parameters and its sign.
 */
public class BaseTransferEntity {
    private String object;
    private String sign;

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String toString() {
        return "BaseTransferEntity{object='" + object + "', sign='" + sign + "'}";
    }
}
