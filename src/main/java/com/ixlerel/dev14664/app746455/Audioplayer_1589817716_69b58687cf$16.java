package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf$16 implements Loader.DownloadListener {
    final Audioplayer_1589817716_69b58687cf owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf$16(final Audioplayer_1589817716_69b58687cf activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    @Override
    public final void onLoadResult(final LoadResult loadResult) {
        // Passes the result to the owner together with the item this listener was created for.
        Audioplayer_1589817716_69b58687cf.access$2900(this.owner, this.item, loadResult);
    }

    @Override
    public final void onError(final String path, final int error) {
        // Only error codes -3 and -1 record the path on the owner. Every other code is ignored.
        if(error != -3) {
            if(error != -1) {
                return;
            }
        }

        this.owner.errorPath = path;
    }
}
