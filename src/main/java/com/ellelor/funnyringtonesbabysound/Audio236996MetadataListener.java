/*
 * Passes the result of a metadata fetch for one AudioItem to its Audio236996 activity: loaded
 * metadata goes to showTrackInfo, and an error can only update the activity's lastBadHtml.
 */
package com.ellelor.funnyringtonesbabysound;

import com.ellelor.funnyringtonesbabysound.MetadataFetchTask.ResultListener;

final class Audio236996MetadataListener implements ResultListener
{
	Audio236996MetadataListener(Audio236996 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata meta)
	{
		Audio236996.showTrackInfo(activity, item, meta);
	}

	@Override
	public final void onMetadataError(String address, int code)
	{
		// Remember the address for these failure codes, so its status page is not fetched again
		switch (code)
		{
			// Only these two codes store the address in lastBadHtml; any other code leaves it
			// unchanged and has no other effect.
			case MetadataFetchTask.ERROR_NO_VALUES:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				activity.lastBadHtml = address;
				break;
		}
	}

	private final Audio236996 activity;
	private final AudioItem item;
}
