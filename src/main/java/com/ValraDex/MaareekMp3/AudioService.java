package com.ValraDex.MaareekMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service, started with actions and bound by the screens.
 * SKELETON: the public surface only; the playback itself is still to be written.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /** Player type of the current playlist: 0 the audio list, 2 podcasts. */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** Index in the service playlist of the track the player is on; -1 for none. */
    public int currentTrackIndex = -1;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() {
        return "com.ValraDex.MaareekMp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ValraDex.MaareekMp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ValraDex.MaareekMp3.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.ValraDex.MaareekMp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.ValraDex.MaareekMp3.audio.action.NEXT";
    }

    public void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException("TODO");
    }

    public Playlist getPlaylist() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setCacheEnabled(boolean enabled) {
        throw new UnsupportedOperationException("TODO");
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isPlayingFromCache() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasTrack() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Position in milliseconds, -1 when unknown. */
    public int getPosition() {
        throw new UnsupportedOperationException("TODO");
    }

    /** Duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getNowPlayingText() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The item being played; AudioItem.empty() when idle, never null. */
    public AudioItem getCurrentItem() {
        throw new UnsupportedOperationException("TODO");
    }

    public void seekTo(int millis) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        throw new UnsupportedOperationException("TODO");
    }

    public Playlist.RepeatMode getSavedRepeatMode() {
        throw new UnsupportedOperationException("TODO");
    }

    public Playlist.ShuffleMode getShuffleMode() {
        throw new UnsupportedOperationException("TODO");
    }
}
