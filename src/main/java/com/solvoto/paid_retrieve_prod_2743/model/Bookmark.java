/*
 * Serializable value holding a labelled position, kept both as numeric seconds and as a
 * preformatted time string; each with-setter changes this instance and returns it, so calls chain.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class Bookmark implements Serializable {

    /**
     * Changing this value makes bookmarks serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2L;

    private String label;
    private double seconds;
    /**
     * Nothing here keeps time in step with seconds; callers set both.
     */
    private String time;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public Bookmark withLabel(String label) {
        this.label = label;
        return this;
    }

    public Bookmark withSeconds(double seconds) {
        this.seconds = seconds;
        return this;
    }

    public Bookmark withTime(String time) {
        this.time = time;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public double getSeconds() {
        return seconds;
    }

    public String getTime() {
        return time;
    }
}
