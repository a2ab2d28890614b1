/*
 * Groups a song's title, currentNumber and songFileDir as plain public strings.
 */
package com.EvdaDor.Material.SongReorder;

public class SongOrderHolder {
    public String song;
    public String currentNumber;
    public String songFileDir;
}
