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
	public final void onMetadataError(String html, int totalTries)
	{
		// Keep the returned page for these failure codes
		switch (totalTries)
		{
			case -1:
			case -3:
				activity.lastBadHtml = html;
				break;
		}
	}

	private final Audio236996 activity;
	private final AudioItem item;
}
