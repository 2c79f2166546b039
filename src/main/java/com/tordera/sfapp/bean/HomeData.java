/*
 * Holds one home entry's title, image, link and icon, plus a list of products; visible can be set
 * but has no getter here.
 */
package com.tordera.sfapp.bean;

import java.util.ArrayList;
import java.util.List;

public class HomeData {

    /**
     * Public and starts as an empty list, so callers can add to it or read it without a null
     * check.
     */
    public List<Product> products = new ArrayList<>();

    private String title;
    private boolean visible;
    private String image;
    private String link;
    private String icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
