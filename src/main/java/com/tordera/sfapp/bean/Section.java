package com.tordera.sfapp.bean;

/**
 * Pairs a title with one product. Both stay null until their setters run.
 */
public class Section {

    private String title;
    private Product product;

    public String getTitle() {
        return title;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Product getProduct() {
        return product;
    }
}
