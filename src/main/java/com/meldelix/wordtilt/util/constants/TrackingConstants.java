/*
 * Screen names reported to tracking; the game screen is labelled "Game".
 */
package com.meldelix.wordtilt.util.constants;

public interface TrackingConstants {
    String TRACKING_SCREEN_GAME = "Game";
}
