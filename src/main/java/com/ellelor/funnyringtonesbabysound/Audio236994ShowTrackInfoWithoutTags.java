/*
 * A runnable that shows dialog 2 for an item using only its own title and description. It first
 * removes dialog 3 and clears the pending item and the track info task on the activity.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236994ShowTrackInfoWithoutTags
   implements Runnable {

    Audio236994ShowTrackInfoWithoutTags( final Audio236994 activity, final AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        Audio236994.clearPendingItem( activity );
        Audio236994.clearTrackInfoTask( activity );
        activity.trackInfoTitle = item.title;
        // These fields are set to empty strings so that no values from an earlier item are left.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio236994.resetTrackInfoScroll( activity );
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }

    private final Audio236994  activity;
    private final AudioItem item;
}
