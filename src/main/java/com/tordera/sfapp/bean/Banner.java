package com.tordera.sfapp.bean;

/**
 * link has no setter and product is public, so the product is assigned straight to the field.
 */
public class Banner {

    private String link;
    public Product product;

    public String getLink() {
        return link;
    }
}
