package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/bindAlbum: code 0 on success (then data holds the album's title), -1 to -5 otherwise.
 */
public class BindAlbumResponse {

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

        private String albumTitle;

        public String getAlbumTitle() {
            return albumTitle;
        }
    }
}
