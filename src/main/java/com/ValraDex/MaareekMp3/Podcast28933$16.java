package com.ValraDex.MaareekMp3;

/**
 * Fills the info fields for one AudioItem from its track info, then replaces dialog 3 with dialog
 * 2.
 */
final class Podcast28933$16 implements TrackInfoCallback {
    private final AudioItem val$item;

    final Podcast28933 podcast;

    Podcast28933$16(Podcast28933 podcast28933, AudioItem audioItem) {
        this.val$item = audioItem;
        this.podcast = podcast28933;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast28933.access$4700(this.podcast);
        this.podcast.infoItemTitle = this.val$item.title;
        if (trackInfo != null) {
            this.podcast.infoTitle = trackInfo.title;
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
        } else {
            this.podcast.infoTitle = "";
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.podcast.infoComment = "";
        this.podcast.infoItemPath = this.val$item.path;
        Podcast28933.access$4500(this.podcast);
        // Set before showDialog(2), so the request is recorded when the dialog is created.
        this.podcast.infoDialogRequested = true;
        Podcast28933.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
