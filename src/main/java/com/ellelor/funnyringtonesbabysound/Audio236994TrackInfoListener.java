/*
 * Fills the activity's track info fields from a TrackInfo result and the stored item. It removes
 * dialog 3 and clears the pending item and the task before showing dialog 2. The item's title and
 * description are always used.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236994TrackInfoListener
   implements TrackInfoCallback {

    Audio236994TrackInfoListener( final Audio236994 activity, final AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info ) {
        activity.removeDialog( 3 );
        Audio236994.clearPendingItem( activity );
        activity.trackInfoTitle = item.title;
        // A null info still shows dialog 2, with empty artist, album and year fields.
        if( info != null ) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied, because TrackInfo supplies no value for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio236994.resetTrackInfoScroll( activity );
        activity.showingTrackInfo = true;
        Audio236994.clearTrackInfoTask( activity );
        activity.showDialog( 2 );
    }

    private final Audio236994  activity;
    private final AudioItem item;
}
