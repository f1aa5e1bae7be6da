package com.meldelix.wordtilt.jni.managers;

/**
 * The application's handle on the game's achievement service, which hears each Google Play sign-in
 * outcome through Globals.AchievementService.
 */
public class AchievementService {
}
