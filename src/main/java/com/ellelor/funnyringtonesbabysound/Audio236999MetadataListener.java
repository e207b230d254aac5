/*
 * Receives the result of a metadata fetch for one item. On success it hands the metadata to
 * Audio236999.showTrackInfo. For the not-a-status-page and no-values errors it keeps the raw page
 * contents in the activity's lastBadHtml, and it ignores other error types.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236999MetadataListener implements MetadataFetchTask.ResultListener {
  Audio236999MetadataListener( Audio236999 activity, AudioItem item ) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded( TrackMetadata metadata ) {
    Audio236999.showTrackInfo( this.activity, this.item, metadata );
  }

  @Override
  public final void onMetadataError( String pageContents, int errorType ) {
    switch( errorType ) {
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
      case MetadataFetchTask.ERROR_NO_VALUES:
        this.activity.lastBadHtml = pageContents;
        break;
      default:
        break;
    }
  }

  final AudioItem item;
  final Audio236999 activity;
}
