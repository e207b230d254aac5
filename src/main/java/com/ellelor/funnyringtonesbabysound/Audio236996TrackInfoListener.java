/*
 * Receives tag info for one AudioItem, fills the activity's track fields from it and the item, and
 * shows dialog 2 after removing dialog 3.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236996TrackInfoListener implements TrackInfoCallback
{
	Audio236996TrackInfoListener(Audio236996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio236996.clearPendingItem(activity);
		activity.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings; title and description always
		// come from the item itself.
		if (info != null)
		{
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio236996.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio236996.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}

	private final Audio236996 activity;
	private final AudioItem item;
}
