package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf$18 implements Runnable {
    final Audioplayer_1589817716_69b58687cf owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf$18(final Audioplayer_1589817716_69b58687cf activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1589817716_69b58687cf.access$4500(this.owner);
        Audioplayer_1589817716_69b58687cf.access$4700(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1589817716_69b58687cf.access$4300(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
