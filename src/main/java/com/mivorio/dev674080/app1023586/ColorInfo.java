package com.mivorio.dev674080.app1023586;

/**
 * One colour of a card's colour scheme; 0 is none.
 */
public class ColorInfo {
    /**
     * Since 0 means none, fully transparent black cannot be given as a colour.
     */
    public final int color;

    public ColorInfo(int color) {
        this.color = color;
    }
}
