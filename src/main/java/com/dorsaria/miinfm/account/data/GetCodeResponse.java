package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/getVcode: only code and msg.
 */
public class GetCodeResponse {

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
