/*
 * Runnable that shows the track info dialog for an item using only its own title and description,
 * with artist, album, year and shoutcast left blank.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236996ShowTrackInfoWithoutTags implements Runnable
{
	Audio236996ShowTrackInfoWithoutTags(Audio236996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio236996.clearPendingItem(activity);
		Audio236996.clearTrackInfoTask(activity);
		activity.trackTitle = item.title;
		// Empty strings overwrite values left by a previously shown track, so dialog 2 never shows
		// stale tags.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio236996.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio236996 activity;
	private final AudioItem item;
}
