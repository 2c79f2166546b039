/*
 * Holds a type code and a timestamp in seconds, and formats the timestamp as hours and minutes.
 */
package com.tordera.sfapp.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeRecord implements Serializable {

    private int type;
    private long timestamp;

    /**
     * Multiplies the seconds by 1000 for Date, then formats in the default time zone. For example,
     * 90 becomes 90000 ms, shown as 00:01 in UTC. A new formatter is made on each call, so no
     * formatter state is shared.
     */
    public String formatTime() {
        return new SimpleDateFormat("HH:mm", Locale.CHINA)
                .format(new Date(timestamp * 1000L));
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
