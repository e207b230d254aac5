/*
 * Runnable that first closes the progress dialog and clears the activity's pending item and
 * track-info task. It then fills the track-info fields from the item's own title and description,
 * blanks artist, album, year and shoutcast, resets scrolling and opens the track-info dialog.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236999ShowTrackInfoWithoutTags implements Runnable {
  Audio236999ShowTrackInfoWithoutTags( Audio236999 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog( Audio236999.DIALOG_GETTING_TRACK_INFO );

    Audio236999.clearPendingItem( this.activity );
    Audio236999.clearTrackInfoTask( this.activity );
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    Audio236999.resetTrackInfoScroll( this.activity );
    this.activity.showingTrackInfo = true;
    this.activity.showDialog( Audio236999.DIALOG_TRACK_INFO );
  }

  final AudioItem item;
  final Audio236999 activity;
}
