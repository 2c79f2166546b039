package com.tordera.sfapp.bean;

/**
 * Holds a code, user, amount and product. code has a getter but no setter here, so it stays null
 * unless the field is filled some other way.
 */
public class OrderItem {

    private String code;
    private String user;
    private int amount;

    private Product product;

    public String getCode() {
        return code;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Product getProduct() {
        return product;
    }

    public String getUser() {
        return user;
    }

    public int getAmount() {
        return amount;
    }
}
