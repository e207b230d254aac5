/*
 * Callback that, when track info arrives, closes the progress dialog and clears the pending item.
 * It fills the activity's fields from the item's title and description and from the info's artist,
 * album and year, then resets scrolling, clears the task and opens the track-info dialog.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236999TrackInfoListener implements TrackInfoCallback {
  Audio236999TrackInfoListener( Audio236999 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo info ) {
    this.activity.removeDialog( Audio236999.DIALOG_GETTING_TRACK_INFO );

    Audio236999.clearPendingItem( this.activity );

    this.activity.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings rather
    // than null.
    if( info != null ) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    Audio236999.resetTrackInfoScroll( this.activity );
    this.activity.showingTrackInfo = true;
    Audio236999.clearTrackInfoTask( this.activity );
    this.activity.showDialog( Audio236999.DIALOG_TRACK_INFO );
  }

  final AudioItem item;
  final Audio236999 activity;
}
