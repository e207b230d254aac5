/*
 * Runs a soundboard screen that lists the tracks of one playlist in a RecyclerView and controls
 * playback through a bound audio service and a bound cache service. The playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved by a separate
 * playlist manager service that reports back through broadcasts handled by
 * PlaylistManagerReceiver. Both services are bound in onStart and unbound in onStop, and the
 * broadcast receivers are registered and removed at the same points, so the service fields can be
 * null and are checked before use in many places. Context menu items set a track as ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted, and
 * pendingType and pendingIndex carry that choice across the permission round trip. Track details
 * are fetched by background tasks and shown in a dialog whose fields survive recreation through
 * the saved instance state.
 */
package com.ellelor.funnyringtonesbabysound;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks itself, so refreshList passes this
 * activity for three of the PlaylistAdapter constructor arguments.
 */
@SuppressWarnings("unused")
public class Audio236994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that reconciles each cached entry with what is on disk and
     * with the audio service's current state. It returns Boolean true when any entry was changed,
     * so that onPostExecute redraws the list. The activity field has to be set before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Owning activity, read from the worker thread for its playlist and both services.
         */
        Audio236994 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless a cache entry's availability or state is rewritten; each branch
            // below resets it before its loop.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network policy is sampled once per pass, so a change that happens during the
                // loop is only seen on the next run.
                boolean cachingAllowed = NetworkState.isCachingAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item only matters when the service is playing this
                    // same playlist; otherwise each row is compared against AudioItem.empty().
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancel(true) from onStop ends
                    // the pass early; entries already written to the cache service keep their new
                    // values.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheURI = item.uri;
                            boolean isRowCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(cacheURI)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheURI);
                                // An entry marked available is flipped to unavailable when caching
                                // is no longer allowed or its file has gone from the cache path;
                                // for example available=true with cachingAllowed=false calls
                                // setAvailable(false) without any disk check, because the &&
                                // short-circuits.
                                if (cacheItem.available && !(cachingAllowed && activity.isCachedFilePresent(cacheURI))) {
                                    activity.cacheService.setAvailable(cacheURI, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only when downloads are allowed and
                                // never for live streams; download gets both flags false, the same
                                // call the plain Download context action makes.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isRowCurrent)) {
                                    activity.cacheService.setStatus(cacheURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is then stamped from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the row as the code above set it.
                            if (isCurrent && isRowCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheURI, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheURI, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheURI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only availability is reconciled; play states are
                    // left as they are, because there is no current item to compare with.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheURI = item.uri;
                            if (activity.cacheService.hasItem(cacheURI) && activity.cacheService.getItem(cacheURI).available
                                    && !(cachingAllowed && activity.isCachedFilePresent(cacheURI))) {
                                activity.cacheService.setAvailable(cacheURI, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed to Boolean and delivered to onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so this cast always sees a Boolean.
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, and so does a pass that changed nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service; it is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless this screen's playlist is the one the service holds,
            // so broadcasts about another playlist leave this list untouched.
            if (isPlaylistActive()) {
                if ("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives as an int extra that defaults to 0, and is written
                        // to the seek bar and, formatted, to the elapsed-time text.
                        int position = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // When the seek bar has not been found, the controls update helper is
                        // called instead of writing the position.
                        updatePlayerControls();
                    }
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    updateNowPlayingText();
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.ERROR".equals(action)) {
                    // A null message leaves the status text as it was.
                    String errorMessage = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Every broadcast it receives triggers a cache state refresh; the intent's action and extras
     * are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStates();
        }
    }

    /**
     * Handles the results of the playlist manager service requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist is handed to the audio service only when the service has no
                // playlist or already holds an equivalent one, so a different playlist the service
                // is playing is not replaced.
                boolean handToService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        handToService = true;
                    }
                }
                // Repeat and shuffle are read before the swap and copied onto the loaded playlist,
                // so the stored preferences override whatever the file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes its result through its static getPlaylist rather than the
                // intent; a null result leaves the current playlist in place.
                Playlist p = Audio236994_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylist runs before the list is rebound, so the service's current track
                    // index and playback position are carried onto the new playlist first.
                    syncPlaylist(playlist);
                    refreshList();
                    // A load writes the playlist back out right away; the expanded branch below
                    // does not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistIndicators();
                    updatePlayerControls();
                    updateCacheStates();
                }
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expansion, which also
                // starts the refresh progress indicator.
                expandPlaylist();
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        handToService = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio236994_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheStates();
                }
                // Progress stops whether or not a playlist came back, so the refresh action does
                // not stay expanded.
                stopProgress();
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusString = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error needs handling here, to stop the progress that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; onReceive takes
     * no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for the SoundboardService binding made in onStart and playTrack; the binder's
     * serviceRef yields the AudioService instance.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // If serviceRef.get() returns null, audioService stays null and the sync block below
            // is skipped, though the bound flag is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updatePlayerControls();
            // Nothing is synced until both the playlist and the service exist; while an expandable
            // playlist is still loading, the PLAYLIST_LOADED handler does the hand-off instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; adopt it when it is this one
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The local playlist is replaced by the service's own instance, so both
                        // share one current index and state, and the adapter is pointed at that
                        // same object.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        // setAutoResume receives the return value of the update helper, which in
                        // this class is false.
                        audioService.setAutoResume(updateCacheStates());
                        updateCacheStates();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoResume(updateCacheStates());
                }
                updateCacheStates();
                // A pending refresh starts track 0 once the service is ready, then clears the flag
                // so it fires only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart alongside the audio service and unbound
     * with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load its state from the named data file before states are
            // refreshed.
            cacheService.requestCache("Audio236994_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the loader reference together with the bound flag, then refreshes cache
            // states.
            cacheLoader = null;
            updateCacheStates();
        }
    };

    /**
     * Each run toggles the elapsed-time view and then flips blinkOn; since blinkOn starts false,
     * the first run hides the view and the second shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself with postDelayed only while the service is playing, so it stops after
        // pause or stop and has to be posted again to resume.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, but the text shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio236994.this.progressUpdater, 1000L);
                    }
                } else {
                    updatePlayerControls();
                }
            }
        }
    };

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved in onSaveInstanceState and
     * reapplied after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2; the title falls back to a no-title string, and each later field
     * hides its heading, divider and text when null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it is saved as a parcelable so a recreated activity
     * knows a fetch was in progress, and it is cleared when results are shown or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so reads on any thread see the latest write; a live stream whose uri
     * equals this value skips the fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that need expansion; it chooses between the
     * manager-driven load path and the direct build, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0; onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;

    // Set while the activity is being recreated for a configuration change
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * Kept so that saveListIndex and refreshList can read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; it is null until the options menu is
     * built with a refresh action, which is why startProgress may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false the item is removed from it.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate looks up the index; it feeds the station-name fallback in the share
     * text.
     */
    int stationId = -1;
    /**
     * Replaced on load, on expansion and on service connection; the adapter is pointed at the new
     * object each time through refreshList or setPlaylist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheStore cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * grant; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from preferences in onStart; it is separate from audioService.playerType, which every
     * assignment in this class sets to 1.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created once by setRepeatMode and reused, so quick mode changes replace the message instead
     * of stacking toasts.
     */
    private Toast toast = null;
    private int defaultColor = 0xdfffffff;
    private int fallbackColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * audioBound is set by the connection callback and bindRequested as soon as bindService is
     * called; onStop unbinds when either is set, and onStart binds only when both are clear.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private String statusText;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it update the UI
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * Static entry points that let listener classes reach private track info state; each reset
     * helper returns the value it just assigned.
     */
    static void showTrackInfo(Audio236994 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    static int resetTrackInfoScroll(Audio236994 a) { return a.trackInfoScrollY = 0; }
    static AudioItem clearPendingItem(Audio236994 a) { return a.pendingItem = null; }
    static TrackInfoTask clearTrackInfoTask(Audio236994 a) { return a.trackInfoTask = null; }

    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Returns false without side effects, so setAutoResume(updateCacheStates()) in the connection
     * callback passes false.
     */
    private static boolean updateCacheStates() {
        return false;
    }

    private static boolean updatePlaylistIndicators() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236994_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses when it opens the system
        // write-settings screen; the result code is not read, and canWriteSettings is checked
        // again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A pending choice is resumed through requestSound, which may still ask for
                // storage permission before the sound is set.
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSound(pendingType, pendingIndex);
                }
            } else {
                // Without the grant, the pending choice is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before sending the play intent, so
                // pressing play switches the service to this list, starting at the playlist's
                // current index or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send intents, built from the bound service's action names
                // and class.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback started.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle;
                String shuffleMessage;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // setRepeatMode shows the matching message.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions such as -1 are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu. Each item stores the row position as its item id
        // and the action as its group id, which onContextItemSelected decodes: 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasCellular reports a phone radio.
            if (showRingtoneMenu && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236994_activity_title);
        // The list view is set up first, then one of three playlist paths is taken: a manager load
        // when expandable, a direct build from resources when not, or waiting for a load or
        // expansion the manager already has running.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1, so this lookup runs for every new instance.
        if (stationId == -1) {
            stationId = StationNameHelper.getStationIndex(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as pending track info even if the dialog was not
            // yet showing.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text is written straight back to the title view.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingRefresh = false;
        // A second load or expansion is not started while the manager is busy with one; the
        // manager's broadcasts then complete the work.
        if (!Audio236994_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio236994_track_types, R.array.Audio236994_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day normally, but 0 when track info is showing or pending;
                // for example, recreation with the info dialog open loads with 0L instead of
                // 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and are shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio236994/playlist_719570_617121_236994";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio236994_track_files, R.array.Audio236994_track_titles, R.array.Audio236994_track_descriptions, R.array.Audio236994_track_types);
                tracksBuilder.source = Playlist.StartReason.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Fresh instances recompute expandability here; recreated ones keep the value restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio236994_track_types, R.array.Audio236994_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows progress; a plain load in flight does not.
            if (Audio236994_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation seen at creation is the reference onPause uses to decide whether to stop
        // playback.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from a view kept in trackInfoView, which onPrepareDialog
        // fills; dialog 3 is an indeterminate progress dialog shown while details are fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so the dialog
                        // is saved as not showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is running; removeDialog(3) discards
                        // this dialog instance so the next showDialog(3) creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when refresh is wanted, and a progress request made earlier
        // is replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops on real destruction but continues when destruction is part of a
        // configuration change, which onRetainCustomNonConfigurationInstance marks through
        // retainingInstance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped here; the binding itself was released in onStop.
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                // The share text prefers the service's now-playing title plus the remote uri; when
                // the service is idle it uses the local current item, and it falls back to the
                // station name if both give nothing.
                String listeningToText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingTitle = audioService.getTrackTitle();
                    // A title equal to the no_track string counts as no title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningToText = getListeningText(currentItem);
                    }
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList reopens the
                // refreshed list at the same row.
                saveListIndex();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist and show no toast, unlike the
                // indicator taps in onClick.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Defaults to the off entry; ONE_TRACK and ALL_TRACKS select their own entry, so the
        // submenu's check mark matches the stored mode.
        int menuId = R.id.repeat_mode_off;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // The row position travels as the menu item id, set when the context menu was built; -1
        // means no row.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (showRingtoneMenu) {
                        // Where settings need a runtime grant, the write-settings screen is opened
                        // first, and onActivityResult later continues with requestSound.
                        if (canWriteSettings()) {
                            requestSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(position);
                            if (clickedItem != null) {
                                String text = getListeningText(clickedItem);
                                // As in the toolbar share, an empty text falls back to the station
                                // name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            // pendingItem has to be stored before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the fetch.
                            pendingItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        // With the cache service bound, the download starts directly; otherwise
                        // the same request goes out as a DOWNLOAD intent, with AUTOPLAY true here
                        // and false in the plain download case below.
                        if (clickedItem != null && clickedItem.isDownloadable()) {
                            if (!clickedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(clickedItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", clickedItem.uri);
                                    cacheIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isDownloadable()) {
                            if (!clickedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(clickedItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", clickedItem.uri);
                                    cacheIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            cacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrack(position);
                    break;
                case 15: // Play
                    playTrack(position);
                    break;
                case 16: // Pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist, and auto-resume is turned off before the intent is sent.
                    if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null && isPlaylistActive() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // Reset
                    // For the current row, the service playback is reset and the cached progress
                    // zeroed when a cache service exists; for any other row, only the cached
                    // progress is zeroed, which needs a cache service. The list is redrawn only
                    // when something was reset.
                    boolean progressReset = false;
                    if (audioService != null && playlist != null) {
                        if (isPlaylistActive() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete cached copy
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(clickedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", clickedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go straight to the base class without being marked handled.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its own checks skipped the action.
            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop playback when leaving the screen, but not when it is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // An equal rotation means the pause is not a rotation, so playback stops; for
                // example portrait at creation and portrait now stops playback, while landscape
                // now keeps it going.
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // retainingInstance is cleared after each pause, so a later destroy that is not a
        // configuration change is treated as final.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track info fields every time it is shown, including after
        // recreation.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional block follows the same rule: a non-empty value shows heading,
                // divider and text, otherwise all three are GONE so no empty row appears.
                // setTrackInfo sets artist, album and year to empty strings, so those blocks are
                // hidden for info it fills.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for pendingItem: live streams query metadata unless their uri
            // matches the last bad one, assets are read through an asset file descriptor, and
            // other items are loaded by uri. With no pending item, an error runnable is posted
            // instead.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the request and shows the dialog with empty
                    // metadata.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        Audio236994MetadataListener listener = new Audio236994MetadataListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio236994TrackInfoListener listener = new Audio236994TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = item.uri;
                            String assetFolder = playlist.folder;
                            // The asset path joins the playlist folder and the file name; for
                            // example folder "sounds" and file "a.mp3" give "sounds/a.mp3", while
                            // a null or empty folder gives just "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio236994ShowTrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamLoadTask streamTask = new StreamLoadTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio236994ShowTrackInfoError(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status runs expansion
        // again, a SAVED one reloads with the one-day limit, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio236994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so its absence reads back as null on restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start cycle; bindRequested blocks a second bind before the
        // first connection callback arrives.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            // The soundboard service is bound with a START action and a player type extra of 1,
            // and the cache service with a plain explicit intent.
            Intent boundIntent = new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START", null, this, SoundboardService.class);
            boundIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
            bindService(boundIntent, playlistConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, which onStop restores, so it is registered once
        // per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, which ends in a save of its own.
        if (playlistExpandable && !Audio236994_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync pass is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together because onStart binds them together under the same
        // flag pair.
        if (audioBound || bindRequested) {
            unbindService(playlistConnection);
            unbindService(cacheConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view is looked up again on next use by setStatusText.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        // A swatch of -1 leaves toolbarColor unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or another app stops playback unless a configuration change is in
        // progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs when the activity is destroyed for a configuration change, and
        // onDestroy and onUserLeaveHint read the flag to keep playback going.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void startProgress() {
        // Expands the refresh action view once the menu exists; otherwise it records the request
        // for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is cleared as well, so a stop issued before the menu exists
        // overrides an earlier start.
        startProgressWhenReady = false;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, then through the handler swaps the progress dialog for
        // the info dialog, with the scroll reset to the top. The static showTrackInfo helper
        // routes fetch listeners here.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The shared empty metadata instance is compared by identity. With real metadata the title
        // gains the song title after a blank line, and a five-line status block is built: online
        // state, current and unique listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so only the title, status block and
        // description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFilePresent(String uri) {
        // Returns false without a cache service or with a null or empty uri, before any disk
        // access; otherwise it tests the file at the cache service's path for that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached; a layout without it leaves the text
        // unset.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Moves playback state from the service's playlist onto a newly loaded one, then makes the
        // new one the service's playlist. It returns early, handing over nothing, only when the
        // service holds a playlist that is neither equal to the current one nor the same as the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the item there matches the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by uri, so a track moved from index 3 to 5 is found at 5. A
                    // result of -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied whenever the service has a playlist, even when
                // no index was mapped.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot rather than in the intent, before
        // the start request is sent.
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.SAVE", null, this, Audio236994_PlaylistManager.class);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236994_playlist.json");
        Audio236994_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long ageLimit) {
        // The manager is given a maximum age in milliseconds; this class passes either 0 or one
        // day.
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.LOAD", null, this, Audio236994_PlaylistManager.class);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236994_playlist.json");
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    private void expandPlaylist() {
        // A bare playlist holding only id, modes and owner is placed in the manager's slot, and
        // the intent names the four resource arrays to fill it from. The manager saves to the same
        // file after expanding, and the progress started below stops on PLAYLIST_EXPANDED or on an
        // expansion error.
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio236994_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio236994/playlist_719570_617121_236994";
        builder.source = Playlist.StartReason.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio236994_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236994_track_files);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236994_track_titles);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236994_track_descriptions);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236994_track_types);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236994_playlist.json");
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        // Reads the stored mode name, defaulting to OFF; valueOf throws on an unknown stored name.
        // The playlist and service fallbacks apply only when no preferences object is returned.
        SharedPreferences prefs = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void refreshList() {
        // Creates the adapter on the first call and points it at the current playlist afterwards,
        // then scrolls to the row saved by saveListIndex, or 0 when none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236994));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a pending refresh, track 0 starts when the service is stopped, or paused on
            // another playlist; a service paused on this playlist stays paused. Because && binds
            // tighter than ||, a stopped service starts whatever playlist it holds.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isListMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isListMatch) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // First fully visible row, or 0 when there is none; it is written synchronously with
            // commit.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // Compares with isSameAs; true means service broadcasts and the transport buttons act on
        // this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist and the shared preferences, so
        // getRepeatMode returns it on the next read, even after a restart.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created on first use and reused, with its text replaced each time.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void playTrack(int position) {
        // Sets the local index, then asks the service to play only when the adapter has an item at
        // that position and the service is known; the play intent is also used to bind when no
        // binding exists yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Reads the item from the adapter rather than the playlist; a null adapter or item means
        // no intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the title view is looked up again on the next status update.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setSound(int position, int type) {
        // Needs mounted external storage, a playlist and a valid row; live streams, and ringtones
        // on devices without a phone radio, are refused with a toast. Otherwise the item, folder
        // and RingtoneManager type go to SetRingtoneService, whose result actions are the ones
        // SetRingtoneReceiver listens for.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display name; any other value throws, so callers pass
        // only the three types setSound uses.
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void requestSound(int type, int position) {
        // Stores the choice, then either sets the sound now when storage permission is held, or
        // requests the permission with the sound type 1 to 3 as request code so
        // onRequestPermissionsResult can tell which sound was asked for. The rationale dialog
        // leads to the same request, or drops the choice on negative or cancel.
        pendingType = type;
        pendingIndex = position;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType holds the type stored at the top of requestSound and
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Audio236994.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending choice is cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettings(int type, int position) {
        // After a confirmation dialog, opens the system screen for this package's write-settings
        // grant; onActivityResult continues with request code 50.
        pendingType = type;
        pendingIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellelor.funnyringtonesbabysound"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private String getListeningText(AudioItem item) {
        // Builds the title with optional details in parentheses, comma separated in album, artist,
        // year order, plus the uri for remote items; for example title Song with artist Band gives
        // "Song (Band)". Without a title the uri alone is used. Non-empty results are wrapped by
        // the listening_to string, and an empty result stays empty so callers can fall back.
        String result = "";
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                result = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    private void setStatusText(String text) {
        // The text is stored before the view update, so it is saved across recreation even when
        // the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasCellular() {
        // Defaults to true when the telephony service is unavailable; only PHONE_TYPE_NONE counts
        // as no phone radio.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on which button was pressed; cancelling
        // has its own listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri counts as not different, so it never triggers a metadata fetch.
        return (uri != null && !uri.equals(lastBadHtml));
    }
}
