/*
 * Hands out EventBus.getDefault(), so every caller shares one bus until that default instance is
 * replaced.
 */
package com.norsalix.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus: the player posts the playing song (sticky Album event), the lists post
 * the "queue changed" Playlist event.
 */
public class AppEventBus {
    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
