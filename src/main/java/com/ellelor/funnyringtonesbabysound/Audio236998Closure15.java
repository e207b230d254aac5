package com.ellelor.funnyringtonesbabysound;

final class Audio236998Closure15 implements MetadataFetchTask.ResultListener
{
	final Audio236998 activity;
	final AudioItem item;

	Audio236998Closure15 (Audio236998 audio236998, AudioItem audioItem)
	{
		super ();
		this.activity = audio236998;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded (TrackMetadata trackMetadata)
	{
		Audio236998.access$2500 (this.activity, this.item, trackMetadata);
	}

	@Override
	public final void onMetadataError (String htmlOrTitle, int streamSubType)
	{
		switch(streamSubType)
		{
			case -3:
			case -1:
			{
				this.activity.lastHtml = htmlOrTitle;
				break;
			}
			default:
				break;
		}
	}
}
