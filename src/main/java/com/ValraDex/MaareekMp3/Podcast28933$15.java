package com.ValraDex.MaareekMp3;

/**
 * Metadata callback tied to one AudioItem.
 */
final class Podcast28933$15 implements TrackMetadataLoader.Listener {
    private final AudioItem val$item;

    final Podcast28933 podcast;

    Podcast28933$15(Podcast28933 podcast28933, AudioItem audioItem) {
        this.val$item = audioItem;
        this.podcast = podcast28933;
    }

    @Override
    public final void onLoaded(TrackMetadata track) {
        Podcast28933.access$2700(this.podcast, this.val$item, track);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in metadataErrorMessage. Every other error is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                this.podcast.metadataErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
