/*
 * Holds one playable entry: a display title, the link the player opens, an artwork address, and a
 * duration that starts at 0 until something sets it.
 */
package com.solrotro.belgium.ypylibs.music.model;

/**
 * One station or track.
 */
public class YPYMusicModel {

    private final String title;
    private final String link;
    private final String artwork;
    /**
     * Milliseconds; 0 until known, as on a live stream.
     */
    private long duration;

    /**
     * Duration is not taken here, so it stays 0, which MusicDataManager.isSeekable reads as not
     * seekable.
     */
    public YPYMusicModel(String title, String link, String artwork) {
        this.title = title;
        this.link = link;
        this.artwork = artwork;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getArtwork() {
        return artwork;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
