/*
 * Passes the result of a metadata fetch back to the activity. A successful load goes to
 * Audio236994.showTrackInfo together with the item given at construction. Only two error codes
 * store the failing address in activity.lastBadHtml.
 */
package com.ellelor.funnyringtonesbabysound;

final class Audio236994MetadataListener
   implements MetadataFetchTask.ResultListener {

    Audio236994MetadataListener( final Audio236994 activity, final AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata metadata ) {
        Audio236994.showTrackInfo( activity, item, metadata );
    }

    @Override
    public final void onMetadataError( final String address, final int code ) {
        // Any other error code leaves lastBadHtml as it was.
        switch( code ) {
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_NO_VALUES:
                activity.lastBadHtml = address;
                break;

            default:
                break;
        }
    }

    private final Audio236994  activity;
    private final AudioItem item;
}
