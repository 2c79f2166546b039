package com.tordera.sfapp.bean;

/**
 * title has no setter and product is public, so the product is assigned straight to the field.
 */
public class Banner {

    private String title;
    public Product product;

    public String getTitle() {
        return title;
    }
}
