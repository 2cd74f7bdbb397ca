package com.rallanor.rachideljay.Sounnah;

/**
 * A track-info callback for one audio item. Results are passed on to the outer activity together
 * with that item.
 */
final class Audio462129$16 implements TrackInfoAsyncTask.Callback {

    final Audio462129 outer;
    final AudioItem item;

    Audio462129$16(Audio462129 this$0, final AudioItem audioItem) {
        super();
        outer =  this$0;
        item = audioItem;
    }

    @Override
    public final void onResult(final AudioResponse response) {
        Audio462129.access$3300(outer, item, response);
    }

    @Override
    public final void onError(String title, int code) {
        // Only codes -3 and -1 record the title as the track-info error. Other codes are ignored.
        switch(code) {
            case -3:
            case -1: {
                outer.trackInfoError = title;
                break;
            }
        }
    }
}
