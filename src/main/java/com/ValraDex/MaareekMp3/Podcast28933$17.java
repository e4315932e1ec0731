package com.ValraDex.MaareekMp3;

/**
 * Opens dialog 2 for the item with blank track fields. Only the item title and path are filled.
 */
final class Podcast28933$17 implements Runnable {
    private final AudioItem val$item;

    final Podcast28933 podcast;

    Podcast28933$17(Podcast28933 podcast28933, AudioItem audioItem) {
        this.val$item = audioItem;
        this.podcast = podcast28933;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast28933.access$4700(this.podcast);
        Podcast28933.access$4900(this.podcast);
        // Everything except title and path is cleared, so nothing from an earlier item carries
        // over.
        this.podcast.infoItemTitle = this.val$item.title;
        this.podcast.infoTitle = "";
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoComment = "";
        this.podcast.infoItemPath = this.val$item.path;
        Podcast28933.access$4500(this.podcast);
        this.podcast.infoDialogRequested = true;
        this.podcast.showDialog(2);
    }
}
