/*
 * Serializable snapshot of the current track, with its timestamp in milliseconds.
 */
package com.cymenex.models;

import java.io.Serializable;

public class MusicBossEventData implements Serializable {
    public String track;
    public String album;
    public String artist;
    public long timestamp;
}
