package com.tordera.sfapp.userCenter.bean;

/**
 * Plain row holder; unset fields stay null and timestamp 0.
 */
public class ListItem {
    public String title = null;
    public long timestamp =0;
    public String content = null;
    public String date = null;
    public String url = null;
    public String status = null;
}
