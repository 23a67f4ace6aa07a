/*
 * Login body built with setMobile and setCode; only the mobile has a getter, so the code cannot be
 * read back from this object.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Body of app/login: the phone number and the SMS code sent to it.
 */
public class LoginRequest {

    private String mobile;
    private String code;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
