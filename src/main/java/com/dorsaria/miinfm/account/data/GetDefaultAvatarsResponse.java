/*
 * Answer listing avatar image URLs in getData().getImages(); data or the list is null when the
 * server leaves them out.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/defaultAvatar: URLs of the avatars a user may pick.
 */
public class GetDefaultAvatarsResponse extends BaseResponse {

    private DataBean data;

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
