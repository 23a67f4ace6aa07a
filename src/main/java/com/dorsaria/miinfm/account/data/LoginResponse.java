/*
 * Login answer read through getData: the token, its expiry time and the new-user flag.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/login: the access token, when it expires and whether the account is new.
 */
public class LoginResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String accessToken;
        // 过期时间 (epoch seconds)
        private long expiredAt;
        private boolean newUser;

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiredAt() {
            return expiredAt;
        }

        public boolean getNewUser() {
            return newUser;
        }

        /**
         * Lists all three fields in the fixed form DataBean{accessToken=…, expiredAt=…,
         * newUser=…}.
         */
        @Override
        public String toString() {
            return "DataBean{accessToken=" + accessToken + ", expiredAt=" + expiredAt + ", newUser=" + newUser + "}";
        }
    }
}
