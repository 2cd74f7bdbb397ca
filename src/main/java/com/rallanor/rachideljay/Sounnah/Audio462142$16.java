package com.rallanor.rachideljay.Sounnah;

/**
 * Callback for a track info request made on behalf of one item.
 */
final class Audio462142$16
        implements AudioRequestListener.Callback
{

    final Audio462142 owner;
    final AudioItem item;

    Audio462142$16(Audio462142 owner1, AudioItem item1)
    {
        super();
        owner = owner1;
        item = item1;
    }

    @Override
    public final void onResponse(AudioResponse response)
    {
        owner.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String html, int reason)
    {
        // Only reasons -3 and -1 keep the returned html in lastBadHtml. Every other reason returns
        // without touching owner.
        switch(reason)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        owner.lastBadHtml = html;
    }
}
