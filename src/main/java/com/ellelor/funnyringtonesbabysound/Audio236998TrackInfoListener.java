/*
 * Callback for a track info lookup on one audio item: it closes the progress dialog, fills the
 * activity's track info fields from the item and the returned artist, album and year, then clears
 * the task and opens the track info dialog.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236998TrackInfoListener implements TrackInfoCallback
{
	final Audio236998 activity;
	final AudioItem item;

	Audio236998TrackInfoListener (Audio236998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		this.activity.removeDialog (Audio236998.DIALOG_GETTING_TRACK_INFO);
		Audio236998.clearPendingItem (this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio236998.resetTrackInfoScroll (this.activity);
		this.activity.showingTrackInfo = true;
		// The task is cleared only after the fields are filled, just before the dialog is shown.
		Audio236998.clearTrackInfoTask (this.activity);
		this.activity.showDialog (Audio236998.DIALOG_TRACK_INFO);
	}
}
