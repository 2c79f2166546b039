/*
 * Mutable holder for version details: each setter stores its argument as given and the matching
 * getter returns it, with no checks and nothing derived.
 */
package com.tordera.sfapp.bean;

/**
 * The newest version: its code, name, download url and description, and whether the update is
 * forced.
 */
public class Order {

    /**
     * Reads as 0 from getVersionCode until setVersionCode runs.
     */
    private int versionCode;
    /**
     * versionName, url and describe stay null until their setters run.
     */
    private String versionName;
    private String url;
    private String describe;

    /**
     * isForce returns false unless setForce(true) has been called.
     */
    private boolean force;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getDescribe() {
        return describe;
    }

    public boolean isForce() {
        return force;
    }
}
