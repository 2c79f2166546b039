package com.tordera.sfapp.bean;

/**
 * Current and max counts. Both start at 0, and nothing here keeps current within max.
 */
public class Progress {
    private int current;
    private int max;

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
