/*
 * Holds the code and message read from a server reply. The presenters treat code "0" as success
 * and show the message in a toast otherwise.
 */
package com.tordera.sfapp.userCenter.bean;

/**
 * Http返回的结果
 */
public class ApiResult{
    // Code
    private String code;
    // Message
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
