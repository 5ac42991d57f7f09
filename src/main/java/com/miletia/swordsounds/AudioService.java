package com.miletia.swordsounds;

/**
 * Keeps the playlist that playback is to use, as the playlist manager hands it on.
 */
public class AudioService {

    /**
     * Volatile so other threads see the latest playlist.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
