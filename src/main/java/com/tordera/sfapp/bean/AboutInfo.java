package com.tordera.sfapp.bean;

/**
 * Version string and content text. Both stay null until set.
 */
public class AboutInfo {

    private String version;
    private String content;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
