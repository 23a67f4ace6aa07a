/*
 * Write-only profile update: each setter fills one of age, gender, nickname and avatar. An int
 * that is never set stays 0, which is not the -1 that means unchanged.
 */
package com.dorsaria.miinfm.account.data;

/**
 * Body of app/userinfo (POST). Callers send -1 or "" for a value they leave unchanged.
 */
public class UserInfoRequest {

    private int age;
    private int gender;
    private String nickname;
    private String avatar;

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
