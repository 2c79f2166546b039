/*
 * Holds a text content and a time value; time is a long that stays 0 until setTime runs.
 */
package com.tordera.sfapp.bean;

public class Notice {

    private String content;
    private long time;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
