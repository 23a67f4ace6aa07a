/*
 * Common base of the answer classes: a caller should check that getCode is 0 before trusting any
 * data a subclass adds, and use getMsg to report a failure.
 */
package com.dorsaria.miinfm.account.data;

/**
 * What every answer of the account server holds: code 0 for success, else an error code and msg.
 */
public class BaseResponse {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
