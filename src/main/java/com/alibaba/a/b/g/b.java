/*
 * Declares the key getter and the content-to-string derivation that class a implements.
 */
package com.alibaba.a.b.g;

/**
 * 签名接口
 */
public interface b {

    public String a();

    public String a(String content);

}
