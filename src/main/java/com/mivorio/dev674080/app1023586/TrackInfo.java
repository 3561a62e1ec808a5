package com.mivorio.dev674080.app1023586;

/** The tags of an audio file; a tag the file lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    /**
     * Kept as the tag's text; it is never parsed into a number.
     */
    public String year;
    public String genre;
}
