/*
 * Wraps the album list answer: getData().getList() yields Album objects, and each one's added flag
 * tells which the user already has; data or list is null when absent.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/albumList: every album, each flagged with whether the user added it.
 */
public class AlbumListResponse extends BaseResponse {

    private DataBean data;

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
