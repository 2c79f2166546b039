package com.tordera.sfapp.bean;

/**
 * Today's total and the places left. Both start at 0.
 */
public class Progress {
    private int total;
    private int left;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }
}
