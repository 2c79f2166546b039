package com.tordera.sfapp.bean;

/**
 * Holds a code, note, count and product. code has a getter but no setter here, so it stays null
 * unless the field is filled some other way.
 */
public class OrderItem {

    private String code;
    private String note;
    private int count;

    private Product product;

    public String getCode() {
        return code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Product getProduct() {
        return product;
    }

    public String getNote() {
        return note;
    }

    public int getCount() {
        return count;
    }
}
