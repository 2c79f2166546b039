/*
 * A plain record with public fields for one entry of the paged action and notice lists.
 */
package com.tordera.sfapp.userCenter.bean;

public class ListItem {
    public String id = null;
    public long timestamp =0;
    public String name = null;
    public String brief = null;
    public String url = null;
    public String image = null;
}
