package com.rallanor.rachideljay.Sounnah;

/**
 * With no metadata, the track fields hold only the item's title and path. Every other field is
 * empty.
 */
final class Audio462129$18 implements Runnable {

    final Audio462129 outer;
    final  AudioItem item;

    Audio462129$18(Audio462129 this$0, AudioItem audioItem) {
        super();
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio462129.access$5300(outer);
        Audio462129.access$5500(outer);

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackExtra = "";
        outer.trackPath = item.path;
        Audio462129.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
