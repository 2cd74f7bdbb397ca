package com.rallanor.rachideljay.Sounnah;

final class Audio462142$18
        implements Runnable
{

    final Audio462142 owner;
    final AudioItem item;

    Audio462142$18(Audio462142 owner1, AudioItem item1)
    {
        super();
        owner = owner1;
        item = item1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoSearchTimeoutTimer();
        owner.startResumedMediaPlayerTimer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
