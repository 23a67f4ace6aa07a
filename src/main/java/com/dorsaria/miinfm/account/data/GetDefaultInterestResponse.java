package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/interestList: the interest tags offered to pick from.
 */
public class GetDefaultInterestResponse {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<String> tags;

        public List<String> getTags() {
            return tags;
        }
    }
}
