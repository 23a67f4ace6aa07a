package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/albumList: every album, each flagged with whether the user added it.
 */
public class AlbumListResponse {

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

        private List<Album> list;

        public List<Album> getList() {
            return list;
        }
    }
}
