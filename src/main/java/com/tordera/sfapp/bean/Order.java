package com.tordera.sfapp.bean;

/**
 * An order with number, creation time and receiver held as plain strings. createTime is kept as
 * text, not parsed. Nothing here ties status and paid together.
 */
public class Order {

    private int status;
    private String orderNo;
    private String createTime;
    private String receiver;

    private boolean paid;

    public int getStatus() {
        return status;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiver() {
        return receiver;
    }

    public boolean isPaid() {
        return paid;
    }
}
