package com.rallanor.rachideljay.Sounnah;

/**
 * Fills the outer activity's track fields from the item and any metadata, then shows dialog 2.
 */
final class Audio462139$17 implements TrackInfoListener {

    final Audio462139 outer;
    final AudioItem item;

    Audio462139$17(Audio462139 this$0, AudioItem audioItem) {
        super();
        outer = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio462139.access$5300(outer);
        outer.trackTitle = item.title;
        // Null metadata sets artist, album and comment to empty strings, so values from an earlier
        // track are not kept.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackComment = trackInfo.comment;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
        }
        outer.trackExtra = "";
        outer.trackPath = item.path;
        Audio462139.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audio462139.access$5500(outer);
        outer.showDialog(2);
    }
}
