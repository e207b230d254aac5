package com.ellelor.funnyringtonesbabysound;

final class Audio236999Closure15 implements MetadataFetchTask.ResultListener {
  Audio236999Closure15( Audio236999 activity, AudioItem paramItem ) {
    this.activity = activity;
    this.item = paramItem;
  }

  @Override
  public final void onMetadataLoaded( TrackMetadata metadata ) {
    Audio236999.access$2500( this.activity, this.item, metadata );
  }

  @Override
  public final void onMetadataError( String pageContents, int errorType ) {
    switch( errorType ) {
      case -3:
      case -1:
        this.activity.lastBadHtml = pageContents;
        break;
      default:
        break;
    }
  }

  final AudioItem item;
  final Audio236999 activity;
}
