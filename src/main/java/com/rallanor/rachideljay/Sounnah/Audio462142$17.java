package com.rallanor.rachideljay.Sounnah;

final class Audio462142$17
        implements TrackInfoListener
{

    final Audio462142 owner;
    final AudioItem item;

    Audio462142$17(Audio462142 owner1, AudioItem item1)
    {
        super();
        owner = owner1;
        item = item1;
    }

    /**
     * A null trackInfo clears artist, album and year so values from an earlier track are not
     * shown. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Stopped once a result arrives so the search timeout does not also fire.
        owner.stopTrackInfoSearchTimeoutTimer();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set first because updateTrackInfoText reads them.
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.startResumedMediaPlayerTimer();
        owner.showDialog(2);
    }
}
