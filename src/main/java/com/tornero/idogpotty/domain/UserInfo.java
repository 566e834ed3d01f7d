package com.tornero.idogpotty.domain;

/**
 * The customer of a login reply (param.customer), read with fastjson.
 */
public class UserInfo {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
