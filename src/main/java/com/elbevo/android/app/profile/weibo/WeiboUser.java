/*
 * A plain holder for a Weibo user's id, nickname, gender and avatar, plus the token and hashPass
 * that WBMeAsyncTask sets after the lookup.
 */
package com.elbevo.android.app.profile.weibo;

public class WeiboUser {
    String accessToken;
    String idstr; //string 字符串型的用户UID
    String hashPass;
    String screen_name; //string 用户昵称
    String gender; //string 用户性别 m：男、f：女、n：未知
    String avatar_hd; // 高清晰用户头像

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getIdstr() {
        return idstr;
    }

    public void setIdstr(String idstr) {
        this.idstr = idstr;
    }

    public String getHashPass() {
        return hashPass;
    }

    public void setHashPass(String hashPass) {
        this.hashPass = hashPass;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    /**
     * Maps gender to an int: "m" in any case gives 0, and anything else, including "f", "n" and
     * null, gives 1.
     */
    public int getGender() {
        return "m".equalsIgnoreCase(this.gender) ? 0 : 1;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar_hd() {
        return avatar_hd;
    }

    public void setAvatar_hd(String avatar_hd) {
        this.avatar_hd = avatar_hd;
    }
}
