package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/defaultAvatar: URLs of the avatars a user may pick.
 */
public class GetDefaultAvatarsResponse {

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

        private List<String> images;

        public List<String> getImages() {
            return images;
        }
    }
}
