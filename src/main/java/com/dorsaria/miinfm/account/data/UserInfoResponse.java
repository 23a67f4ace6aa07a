/*
 * Read-only profile answer reached through getData: age, gender code, nickname, phone and avatar
 * URL.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/userinfo (GET and POST): the whole profile as the server holds it.
 */
public class UserInfoResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * An int defaults to 0 when the answer omits it, and that can't be told apart from a real
         * 0.
         */
        private int age;
        // 0 男, 1 女, 2 不透露
        private int gender;
        private String nickname;
        /**
         * Read-only here: UserInfoRequest has no phone field, so the phone cannot be changed
         * through it.
         */
        private String phone;
        // 头像 URL
        private String avatar;

        public int getAge() {
            return age;
        }

        public int getGender() {
            return gender;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPhone() {
            return phone;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
