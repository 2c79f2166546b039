package com.tordera.sfapp.bean;

/**
 * Mail address and WeChat id. Both stay null until set.
 */
public class AboutInfo {

    private String mail;
    private String wx;

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWx() {
        return wx;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }
}
