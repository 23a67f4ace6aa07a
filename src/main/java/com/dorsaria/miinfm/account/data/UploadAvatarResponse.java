/*
 * Answer to an image upload; getData().getUrl() gives the stored picture's address when getCode is
 * 0.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/uploadImg: the URL under which the server keeps the uploaded picture.
 */
public class UploadAvatarResponse extends BaseResponse {

    private DataBean data;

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
