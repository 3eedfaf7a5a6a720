/*
 * Serializable record for one frame of lipp data, with public fields set from outside and four
 * string constants for type. Nothing here checks type against those constants.
 */
package com.ixvetro.lipp.core.model;

import java.io.Serializable;

public class CloudLippFrame implements Serializable {
    public static final String TYPE_AUDIO = "AUDIO";
    public static final String TYPE_TEXT = "TEXT";
    public static final String TYPE_FILTER = "FILTER";
    public static final String TYPE_MUSIC = "MUSIC";

    private static final long serialVersionUID = 751021522300307678L;
    public String id;
    public String type;
    public String ogg;
    public String mp3;
    public int startTime;
    public int duration;
    public String value;
    public String from;
    public String position;
}
