package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/uploadImg: the URL under which the server keeps the uploaded picture.
 */
public class UploadAvatarResponse {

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

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
