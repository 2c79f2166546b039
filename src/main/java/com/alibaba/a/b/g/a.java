/*
 * Stores an access key, secret and enabled flag fixed at construction, and derives a string from
 * content by appending the secret, taking its bytes in the platform default charset and passing
 * them through j.c and then j.a.
 */
package com.alibaba.a.b.g;

import com.alibaba.a.b.e.i;
import com.alibaba.a.b.e.j;

/**
 * 签名实现类
 **/
public class a implements b {

    private String accessKey = null;
    private String secret = null;
    private boolean enabled = false;

    public a(String accessKey, String secret, boolean enabled) {
        this.accessKey = accessKey;
        this.secret = secret;
        this.enabled = enabled;
    }

    @Override
    public String a() {
        return accessKey;
    }

    @Override
    public String a(String content) {
        // If either credential is missing, this logs and returns null; a null content also returns
        // null, but without logging.
        if (accessKey == null || secret == null) {
            i.a("BaseRequestAuth",new Object[]{"There is no appkey,please check it!"});
            return null;
        }

        if (content == null) {
            return null;
        }

        return j.a(j.c((content + secret).getBytes()));
    }

    public boolean b() {
        return enabled;
    }

}
