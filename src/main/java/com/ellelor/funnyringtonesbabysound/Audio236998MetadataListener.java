/*
 * Receives the result of a metadata fetch for one audio item: success hands the metadata to
 * Audio236998.showTrackInfo, and two error codes leave the failing address in the activity's
 * lastHtml.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236998MetadataListener implements MetadataFetchTask.ResultListener
{
	final Audio236998 activity;
	final AudioItem item;

	Audio236998MetadataListener (Audio236998 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded (TrackMetadata trackMetadata)
	{
		Audio236998.showTrackInfo (this.activity, this.item, trackMetadata);
	}

	@Override
	public final void onMetadataError (String address, int code)
	{
		// Only ERROR_NOT_STATUS_PAGE and ERROR_NO_VALUES record the address; other codes are
		// ignored.
		switch(code)
		{
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			case MetadataFetchTask.ERROR_NO_VALUES:
			{
				this.activity.lastHtml = address;
				break;
			}
			default:
				break;
		}
	}
}
