/*
 * Answer to binding an album card; getData().getAlbumTitle() names the bound album only when
 * getCode is 0, and data may be null otherwise.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/bindAlbum: code 0 on success (then data holds the album's title), -1 to -5 otherwise.
 */
public class BindAlbumResponse extends BaseResponse {

    private DataBean data;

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
