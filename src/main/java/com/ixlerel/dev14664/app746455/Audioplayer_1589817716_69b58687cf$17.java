package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf$17 implements TrackInfoListener {
    final Audioplayer_1589817716_69b58687cf owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf$17(final Audioplayer_1589817716_69b58687cf activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    /**
     * Title and description always come from the item. Artist, album and genre come from info, or
     * are blank when info is null. The comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1589817716_69b58687cf.access$4500(this.owner);
        this.owner.infoTitle = this.item.title;
        if(info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1589817716_69b58687cf.access$4300(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1589817716_69b58687cf.access$4700(this.owner);
        // Every info field is set before showDialog(2), so the dialog is built from this track's
        // values.
        this.owner.showDialog(2);
    }
}
