package com.tordera.sfapp.bean;

/**
 * Pairs an image with one product. Both stay null until their setters run.
 */
public class Section {

    private String image;
    private Product product;

    public String getImage() {
        return image;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Product getProduct() {
        return product;
    }
}
