/*
 * Shows a list of sound tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, download it or view its details. The
 * playlist is either built at once from resource arrays or obtained from
 * Audio236999_PlaylistManager, which loads, expands and saves it as a JSON file and reports back
 * through broadcasts. The playlist field, audioService and the pending permission fields are
 * shared by the lifecycle callbacks, the receivers and the menus. onStart binds both services and
 * registers the receivers, and onStop saves the list, unbinds and unregisters, so each start pairs
 * with one stop. A new playlist reaches the service only when the service holds no playlist or is
 * already playing this activity's list.
 */
package com.ellelor.funnyringtonesbabysound;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as its own click, track-click and context-menu listener; refreshList passes this instance
 * three times to the PlaylistAdapter it creates, so row taps and long presses come back to
 * onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio236999 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    //////////////////////////////
    // Nested classes and enums //
    //////////////////////////////

    // BroadcastReceiver to receive track information from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any broadcast is ignored unless the bound service is playing this activity's playlist,
         * so a player busy with another list cannot move this screen's seek bar or list highlight.
         * A state change redraws every row, a position change moves the seek bar and time text,
         * and an error replaces the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get intent action
            String action = intent.getAction();

            // Does this intent apply to the active playlist?
            if (isPlayingThisPlaylist())
            {
                // Is player state changing?
                if ("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(action))
                {
                    // Does visible list item need updating?
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter is only installed by refreshList, so a state broadcast that
                    // arrives before the first playlist is ready finds none and is dropped.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // Is playback position changing?
                else if ("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update stuff only if seek bar is visible
                    if (seekBar != null)
                    {
                        // Get seek position extra
                        int seekPosition = intent.getIntExtra(
                                "com.ellelor.funnyringtonesbabysound.extra.SEEK_POSITION", 0);

                        // Update seek bar
                        seekBar.setProgress(seekPosition);

                        // Update time indicator, if possible
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(
                                    R.id.time_current);
                        // The time view is looked up on first use and then kept in
                        // timeCurrentView. A missing seek-position extra reads as 0 and shows as
                        // the start of the track.
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormat.format(seekPosition));
                    }
                }

                // Is "now playing" text changing?
                else if ("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }

                // Is track changing?
                else if ("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED".equals(action))
                {
                }

                // Is an error occurring?
                else if ("com.ellelor.funnyringtonesbabysound.broadcast.ERROR".equals(action))
                {
                    // Display error message
                    String errorMessage = intent.getStringExtra(
                            "com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
                    // An error broadcast without a message leaves the previous status text in
                    // place.
                    if (errorMessage != null)
                        showStatusText(errorMessage);
                }
            }
        }
    }

    // BroadcastReceiver to receive track information from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ringtone set?
            if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            // Error?
            else if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. A loaded or expanded playlist replaces the playlist field
         * and is synced with the service, a missing saved file triggers an expansion, and an
         * expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action
            String action = intent.getAction();

            // Is saved playlist loaded?
            if ("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Is player playing our playlist?
                boolean updateService = false;
                // updateService is decided against the old playlist field before it is replaced,
                // because afterwards the comparison would use the new list. It is true only when
                // the service holds no playlist or holds one that isSameAs this activity's list.
                if (audioService != null)
                {
                    Playlist existing = audioService.getPlaylist();
                    if ((existing == null) || existing.isSameAs(playlist))
                        updateService = true;
                }

                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap and written onto the loaded playlist, so the
                // copy read from the file follows the current settings rather than whatever modes
                // were saved with it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get saved playlist
                Playlist newPlaylist = Audio236999_PlaylistManager.getCurrentPlaylist();
                // The manager hands over its result through a static holder; a null result leaves
                // the current list, the screen and the service untouched.
                if (newPlaylist != null)
                {
                    // Restore repeat and shuffle modes in playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Fully update AudioService playlist
                    updateFromService(playlist);

                    // Refresh on-screen list
                    refreshList();

                    // Save playlist
                    savePlaylist();

                    // Update AudioService, if necessary
                    if (updateService)
                    {
                        // audioService is not null here, because updateService can only have been
                        // set inside the audioService != null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }

            // Is saved playlist not loaded?
            else if ("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand default playlist
                requestPlaylistExpand();
            }

            // Is playlist expanded?
            else if ("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Is player playing our playlist?
                boolean updateService = false;
                // Same steps as for a loaded playlist, except that the list is not saved again:
                // requestPlaylistExpand asks the manager to save after expanding.
                if (audioService != null)
                {
                    Playlist existing = audioService.getPlaylist();
                    if ((existing == null) || existing.isSameAs(playlist))
                        updateService = true;
                }

                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get requested playlist
                Playlist newPlaylist = Audio236999_PlaylistManager.getCurrentPlaylist();
                // A null expanded playlist still falls through to stopRefreshProgress, so the
                // spinner always stops once the expanded broadcast arrives.
                if (newPlaylist != null)
                {
                    // Restore repeat and shuffle modes in playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Fully update AudioService playlist
                    updateFromService(playlist);

                    // Refresh on-screen list
                    refreshList();

                    // Update AudioService, if necessary
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop refresh indicator
                stopRefreshProgress();
            }

            // Is playlist saved?
            else if ("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }

            // Is an error occurring?
            else if ("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status extra holds the name of a PlaylistStatus constant.
                String statusString = intent.getStringExtra(
                        "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException when the string names no
                    // constant. Only ERROR_EXPANDING has an effect, stopping the spinner that
                    // requestPlaylistExpand started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    ///////////////
    // Constants //
    ///////////////

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog IDs passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three sound request codes do double duty: they are the permission request codes and the
     * values held in pendingRequestCode. REQUEST_WRITE_SETTINGS is kept apart from them so
     * onActivityResult can tell the settings screen's result from the others.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * PREF_REPEAT_MODE lives in the shared preferences file named in setRepeatMode and
     * getRepeatMode, while PREF_LIST_INDEX lives in this activity's own getPreferences file.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";

    ////////////
    // Fields //
    ////////////

    int selectedTheme = -1;

    // Permission request params
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no sound request is waiting. They are set before any
     * permission dialog is shown and reset on denial, cancellation or completion.
     */
    private int pendingItemId = -1;

    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * The checker is static, so one instance serves every instance of this activity;
     * isParentReachable queries it.
     */
    private static boolean enabled = true;

    // Player type
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // Toast
    private Toast toast = null;

    // AudioService instance
    private AudioService audioService;
    /**
     * Set and cleared by cacheServiceConnection; audioCacheService keeps its last value after a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // "Track info" dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers set it back to false, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem fetchingItem;
    private View trackInfoView;
    /**
     * Last metadata response that lacked the wanted data; isNewHtml compares against it to avoid
     * repeating a request that gives the same answer.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    // BroadcastReceiver for receiving audio signals from AudioService
    private AudioServiceReceiver audioServiceReceiver;

    // BroadcastReceiver for receiving ringtone signals from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // BroadcastReceiver for receiving playlist signals from Audio236999_PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Action bar refresh action
    private MenuItem refreshMenuItem;
    /**
     * Whether the Refresh action stays in the options menu; it is true when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    // Does playlist get refreshed on Activity start?
    private boolean playlistExpandable;

    // Playlist to show on-screen and load into player
    private Playlist playlist;

    // Should the first track in the list start once the player is ready?
    private boolean pendingStart;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheLoader;

    // RecyclerView items required for Adapter
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Selected color from Toolbar
    private int toolbarColor;

    // Task to refresh track availability and status
    private CacheRefreshTask cacheRefreshTask;

    // "Now playing" text currently displayed
    private String statusText;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread, where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    // Current time view
    private TextView timeCurrentView;

    // Playback position seek bar
    private SeekBar seekBar;

    // Text view to show song title
    private TextView trackTitleView;

    // Is blinking view visible?
    private boolean blinkState = false;

    // Is service bind requested?
    private boolean serviceBindRequested = false;

    // Is service bound?
    private boolean serviceBound = false;

    // Is instance state being retained?
    private boolean retainingInstance;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;

    private int lastPosition = -536870913;
    private int lastSeekPosition = -536870913;

    // Device orientation when activity was created
    private int initialRotation = -1;

    // Menu item settings
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate the matching context menu entries and the handling of their selections.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    //////////////////////////////
    // ServiceConnection fields //
    //////////////////////////////

    // Defines callbacks for AudioService binding,
    // passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder and reconciles playlists. An empty service gets this
        // list; a service already on the same list lends its own Playlist instance so screen and
        // player share one current index; a service playing some other list is left as it is.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get AudioService instance
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Set service playlist and player type
            if ((playlist != null) && (audioService != null))
            {
                Playlist existing = audioService.getPlaylist();
                // An empty list counts the same as none, so the service takes this activity's
                // list.
                if ((existing == null) || (existing.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(existing))
                {
                    // From here on, the activity and the service hold the same Playlist object, so
                    // when the service moves between tracks the adapter shows the new current row.
                    playlist = existing;
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                    // recyclerView is assigned in onCreate, which runs before onStart starts the
                    // bind, so it is set when this callback runs.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(existing);
                }

                // Did user choose to play a selected item before player
                // was bound?
                if (pendingStart)
                {
                    // A start the user asked for before the service was bound is carried out now,
                    // always from the first track.
                    playTrack(0);
                    pendingStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy releases it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Cast the IBinder and get AudioCacheService instance
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to load its state from the named cache file as soon as it is
            // bound.
            audioCacheService.requestCache("Audio236999_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping cacheLoader together with the flag means nothing keeps using a loader that
            // belongs to a gone connection.
            cacheLoader = null;
        }
    };

    ////////////
    // Events //
    ////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Did user respond to Write Settings permission request?
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Permission granted?
            if (canWriteSettings())
            {
                // Did user request Write Storage permission and activity
                // result is in response?  If so, go ahead and show
                // Write Storage permission request
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                    requestWritePermission(pendingRequestCode,
                            pendingItemId);
            }

            // Permission denied
            else
            {
                // Pending write permission request is no longer valid
                // since it was only valid if Write Settings permission
                // was granted first
                pendingRequestCode = -1;
                // The write-storage step is reached only after write-settings is granted, so a
                // denial here voids the whole pending request.
                pendingItemId = -1;
            }
        }

        // Call superclass method
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // User tapped a control
    @Override
    public void onClick(View view)
    {
        // Do nothing if no view was passed
        if (view == null)
            return;

        // Get view ID
        int id = view.getId();

        // Is play button tapped?
        if (id == R.id.play)
        {
            // Start player
            if (audioService != null)
            {
                // Start player
                audioService.setPlaylist(playlist);
                // The service takes this playlist before the play intent goes out, so the track
                // index in the intent refers to this list.
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Playback resumes at the list's current index; for example, pressing Next twice
                // while stopped moves the index from 0 to 2, and Play then starts the third track.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
                startService(intent);
            }
        }

        // Is pause button tapped?
        else if (id == R.id.pause)
        {
            // Commands go to the service as start intents carrying its own action string and
            // class, rather than as direct method calls.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }

        // Is stop button tapped?
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }

        // Is previous button tapped?
        else if (id == R.id.prev)
        {
            // When the player is on this list, the service changes track. Otherwise only the list
            // cursor moves back and the rows are redrawn, so the highlight moves without starting
            // playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Is next button tapped?
        else if (id == R.id.next)
        {
            // Same split as Previous; when not playing, the cursor moves with a MANUAL advance
            // trigger.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // Is shuffle indicator tapped?
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String modeText;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                modeText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeText = getString(R.string.audio_shuffle_is_off);
            }
        }

        // Is repeat indicator tapped?
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // and shows a toast. For example, a tap while ONE_TRACK is saved stores ALL_TRACKS and
            // shows the repeating-all text.
            Playlist.RepeatMode repeatMode =
                    getRepeatMode();
            String modeText;
            switch (repeatMode)
            {
                case OFF:  // Turn repeat on for one track
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    modeText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, modeText);
                    break;

                case ONE_TRACK:  // Turn repeat on for all tracks
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    modeText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, modeText);
                    break;

                case ALL_TRACKS:  // Turn repeat off
                    repeatMode = Playlist.RepeatMode.OFF;
                    modeText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, modeText);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each entry's item ID is the row position and its group ID names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share); onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Set title and items
        if (playlist != null)
        {
            // An out-of-range position adds no title or entries.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                    menu.setHeaderTitle(item.title);
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Add ringtone only if device is cellular
                if (ringtoneAllowed && isCellular())
                    menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);

                // Add all other options
                if (notificationAllowed)
                    menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, which the adapter can send for a row that no longer has a place in the
     * list, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // Start track
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * The item ID carries the row position set in onCreateTrackContextMenu, and the group ID
     * selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get item ID
        int position = item.getItemId();

        // Handle the item
        if (position != -1)
        {
            // Groups 1 to 4 come from this class's context menu; each case checks its own
            // preconditions and does nothing when the playlist or service is missing, yet still
            // reports the item as handled.
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // The sound flow has two steps: the system write-settings permission
                        // first, through requestSettingsPermission and onActivityResult, then the
                        // storage permission through requestWritePermission and
                        // onRequestPermissionsResult, which ends in setAsSound. canWriteSettings
                        // is always true before API 23, so those devices skip the first step.
                        if (canWriteSettings())
                            requestWritePermission(REQUEST_RINGTONE_PERMISSION,
                                    position);
                        else
                            requestSettingsPermission(REQUEST_RINGTONE_PERMISSION,
                                    position);
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestWritePermission(REQUEST_NOTIFICATION_PERMISSION,
                                    position);
                        else
                            requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION,
                                    position);
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestWritePermission(REQUEST_ALARM_PERMISSION,
                                    position);
                        else
                            requestSettingsPermission(REQUEST_ALARM_PERMISSION,
                                    position);
                    }
                    break;
                // Shares a plain-text description of the chosen track through the system chooser
                // of ACTION_SEND handlers.
                case 4:
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            // Get track to share
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Get text to share
                                String nowPlayingText = describeItem(audioItem);
                                // describeItem returns an empty string only when the item has
                                // neither a title nor a URI; the text then falls back to the
                                // listening_to string with the station name for the current theme.
                                String sharedText = (nowPlayingText.length() == 0) ?
                                        getString(R.string.listening_to,
                                                StationNameHelper.getStationName(this, selectedTheme)) :
                                        nowPlayingText;

                                // Share the track
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        // Start share activity
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog reads
                // fetchingItem and starts the fetch.
                case 6:
                    // Get item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Set transient variables and trigger
                            // progress dialog to show
                            fetchingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads the track and starts it after the download; the item must be
                // downloadable and not a live stream. A bound cache service gets a direct call,
                // and otherwise a DOWNLOAD intent with AUTOPLAY true starts it.
                case 11:
                    // Get item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream()))
                        {
                            // Download and play
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as the case above, but downloads without autoplay.
                case 12:
                    // Get item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream()))
                        {
                            // Download
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    // Get item
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Cancel download
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                {
                    playTrack(position);
                    break;
                }
                case 15:
                {
                    playTrack(position);
                    break;
                }
                // Pauses only when the player is on this list and the chosen row is its current
                // track, so a long press on another row cannot pause what is playing.
                case 16:
                {
                    // Does this playlist match the player?
                    boolean match = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist playerPlaylist = audioService.getPlaylist();
                        match = playlist.isSameAs(playerPlaylist);
                    }
                    // When match is false, the && skips isCurrentIndex, so a null playlist is
                    // never dereferenced.
                    if ((match) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                // Stop follows the same guard as pause: only the current track of this list can be
                // stopped from its row.
                case 17:
                {
                    // Does this playlist match the player?
                    boolean match = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        Playlist playerPlaylist = audioService.getPlaylist();
                        match = playlist.isSameAs(playerPlaylist);
                    }
                    if ((match) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                // Two independent resets: the player's position when this row is the current
                // track, and the cached progress of the row's URI set to 0. The list is redrawn if
                // either was done.
                case 18:
                {
                    boolean handle = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        // Does this playlist match the player?
                        Playlist playerPlaylist = audioService.getPlaylist();
                        if ((playlist.isSameAs(playerPlaylist)) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();
                            handle = true;
                        }
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getItemUri(position);
                            audioCacheService.setProgress(uri, 0);
                            handle = true;
                        }

                        // Reset list item to start
                        if (handle)
                        {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                // Deletes the downloaded copy, through the bound cache service or, if unbound,
                // through a DELETE intent.
                case 19:
                    // Get item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Delete download
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, which may own extension menu entries.
                default:
                    return super.onContextItemSelected(item);
            }

            // If control reached this point,
            // a menu action was inititated
            return true;
        }

        // If control reached this point,
        // no menu action was initiated
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores transient dialog state, and gets a playlist: from
     * Audio236999_PlaylistManager when the track list is expandable, or built from resources at
     * once otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call superclass method
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio236999_activity_title);

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is configured before any playlist arrives, because refreshList and the service
        // callbacks expect recyclerView and layoutManager to exist.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get color theme setting
        if (selectedTheme == -1)
            selectedTheme = StationNameHelper.getStationIndex(this);

        // Has retained state?
        boolean restoredState = false;
        // The keys match those written in onSaveInstanceState; key spellings must stay identical
        // in both places.
        if (savedInstanceState != null)
        {
            // Restore transient variables
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            fetchingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetching item means a track info fetch was cut off by recreation.
            if (fetchingItem != null)
                restoredState = true;

            // Restore track info display
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText =
                    savedInstanceState.getString("StatusText");
            // Puts the last status message back on screen.
            if (statusText != null)
                showStatusText(statusText);

            // Restore other settings
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize pending start flag
        pendingStart = false;

        // Is Audio236999_PlaylistManager idle?
        if (!Audio236999_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Is playlist refreshable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236999_track_types, R.array.Audio236999_track_files);
            // The load age depends on the restored dialog state. A fresh start uses
            // DEFAULT_MAX_AGE_MILLISECS; if a track info dialog was showing or a fetch was
            // interrupted, 0 is passed instead.
            if (playlistExpandable)
            {
                // Flag missing playlist
                needRefresh = true;

                // Load playlist using Audio236999_PlaylistManager
                startPlaylistLoad(!showingTrackInfo && !restoredState ?
                        Audio236999_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            }

            // Playlist is not refreshable
            else
            {
                // Build playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This ID string is also used in requestPlaylistExpand, so both ways of building
                // the list give it the same ID.
                builder.id = "Audio236999/playlist_719570_617121_236999";
                builder = builder.fromResources(this, R.array.Audio236999_track_files,
                        R.array.Audio236999_track_titles,
                        R.array.Audio236999_track_descriptions,
                        R.array.Audio236999_track_types);
                builder.source =
                        Playlist.StartReason.MANUAL;
                // The builder takes the current shuffle and repeat modes, so a rebuilt list keeps
                // the user's choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Refresh visible list
                refreshList();
            }
        }

        // Audio236999_PlaylistManager is busy
        else
        {
            // Is playlist refreshable?
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236999_track_types, R.array.Audio236999_track_files);

            // Is the playlist being expanded?  If so,
            // show the expanding icon in the Refresh action
            if (Audio236999_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Set this activity to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare ad view
        AdHelper.loadAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout));

        // Get initial device rotation
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // onPause compares against this value to tell a rotation from leaving the screen.
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * The framework calls this once per dialog ID and reuses the dialog afterwards; the progress
     * dialog is removed with removeDialog after each fetch so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            // Track info dialog
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill in its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onCreate and
                                // onSaveInstanceState from treating the dialog as still open.
                                showingTrackInfo = false;
                            }}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }}).create();
                break;

            // Getting track info dialog
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while no task is running leaves fetchingItem and the dialog
                        // alone; with a task, it is interrupted and its state and dialog are
                        // dropped.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            fetchingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }}
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Initialize options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create inflater
        MenuInflater inflater = getMenuInflater();

        // Load menu from XML
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Make share action visible?
        if (showShareAction)
        {
            // With showShareAction set, the share entry is shown as an always-visible toolbar
            // action with its icon; otherwise it is removed from the menu.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share action
            menu.removeItem(R.id.share);
        }

        // Show or remove refresh action
        if (needRefresh)
        {
            // Keeping the Refresh item lets start and stop of the spinner reach it; a spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            // With no Refresh item, startRefreshProgress and stopRefreshProgress only change the
            // startProgressWhenReady flag.
            refreshMenuItem = null;

            // Remove menu option if not refreshable
            menu.removeItem(R.id.refresh);
        }

        // Call superclass method so menu extensions (if any) can be added
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops playback when the activity is really finishing. When it is being recreated,
     * onRetainCustomNonConfigurationInstance has set retainingInstance, and playback continues
     * into the new instance.
     */
    @Override
    protected void onDestroy()
    {
        // Call superclass method
        super.onDestroy();

        // Stop player unless the instance is being retained
        if ((audioService != null) && !retainingInstance &&
                audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }

        // Cancel track info task, if requested
        if (infoTask != null)
        {
            // The fetch task is cancelled so its result does not arrive for a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        fetchingItem = null;

        // Release references
        audioService = null;
    }

    // User selected menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Was action handled?
        boolean handled = false;

        // Handle menu action, if any
        switch (item.getItemId())
        {
            // Share text comes from the active service first, then from this list's current item,
            // and finally from the station name. For a remote track the URI follows the title
            // after a space.
            case R.id.share:
            {
                // Build share text
                String shareText = "";
                if ((audioService != null) && audioService.isActive())
                {
                    // Add title
                    String title = audioService.getTrackTitle();
                    // The service's "no track" placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    // Add URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Add title
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Use app name if no text gathered
                if (shareText.length() == 0)
                    shareText =
                        getString(R.string.listening_to,
                                StationNameHelper.getStationName(this, selectedTheme));

                // Share the track
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                // Action was handled
                handled = true;
                break;
            }
            // Stop needs no playlist check, since the service stops whatever it is playing.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position is saved before the expansion so the refreshList call after the
            // expanded broadcast scrolls back to where the user was.
            case R.id.refresh:
                // Expand playlist (and save as file)
                saveListPosition();
                requestPlaylistExpand();

                // Action was handled
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            // Menu changes pass no text, so no toast appears; without a playlist, handled stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shows a "no current track" toast and reports the item as handled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Unknown IDs return the superclass result directly.
            default:
                // Call superclass method
                // (may contain extension options)
                return super.onOptionsItemSelected(item);
        }

        // Return handled flag
        return handled || (super.onOptionsItemSelected(item));
    }

    /**
     * Stops playback when the screen is left, but not when the pause comes from a rotation. For
     * example, created at ROTATION_0 and paused at ROTATION_90, the rotations differ and playback
     * continues.
     */
    @Override
    protected void onPause()
    {
        // Call superclass method
        super.onPause();

        // Stop player if playing and the orientation has not changed
        if ((audioService != null) && (audioService.isPlaying()))
        {
            // Check for new orientation
            Display display =
                    ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                // Only an unchanged rotation counts as leaving the screen.
                if (initialRotation == rotation)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
        }

        // Save current list position
        saveListPosition();

        // Clear retaining flag
        retainingInstance = false;
    }

    /**
     * For track info, each optional row (artist, album, year, station status, description) shows
     * its heading, separator and text when its value is non-empty and hides all three otherwise.
     * For the progress dialog, starts the metadata fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call superclass method
        super.onPrepareDialog(id, dialog);

        // Did user request track info?  If so, and if
        // fetch task is complete, update dialog
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled in unless the dialog is meant to show and its view was inflated in
            // onCreateDialog.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Show track title and channel
                TextView infoText = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (infoText != null)
                {
                    // An empty or missing title is replaced by the "track has no title" text
                    // rather than leaving the line blank.
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                        infoText.setText(trackInfoTitle);
                    else
                        infoText.setText(getString(R.string.track_has_no_title));
                }

                // Show or remove artist line
                View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View separator = trackInfoView.findViewById(
                        R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                // Show or remove album line
                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                separator = trackInfoView.findViewById(
                        R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                // Show or remove year line
                heading = trackInfoView.findViewById(
                        R.id.year_heading);
                separator = trackInfoView.findViewById(
                        R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                // Show or remove shoutcast line
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                // Show or remove description line
                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                separator = trackInfoView.findViewById(
                        R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its contents.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }}
                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
            }
        }

        // Start metadata reader if it's not already running
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams fetch station metadata from the item URI; other items have their tags
            // read from an app asset or from a stream URI.
            AudioItem item =
                    fetchingItem;
            if (item != null)
            {
                // Use Icecast metadata reader if item is a live stream
                if (item.type.isLiveStream())
                {
                    // Stop now if HTML matches HTML that didn't
                    // contain requested metadata during a previous attempt
                    String html = item.uri;
                    // A URI equal to lastBadHtml, or a null one, skips the network request and
                    // shows the dialog with empty metadata.
                    if (isNewHtml(html))
                    {
                        // Set fetching item
                        fetchingItem = item;

                        // Launch reader
                        Audio236999MetadataListener callback = new Audio236999MetadataListener(this, item);
                        // The listener keeps the activity and item, so the finished task can
                        // report back to this instance.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[] {html});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Set fetching item
                    fetchingItem = item;
                    Audio236999TrackInfoListener callback = new Audio236999TrackInfoListener(this, item);

                    // Item is an asset
                    if (item.isAsset())
                    {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "sounds" and URI "giggle.mp3" open "sounds/giggle.mp3".
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                                path = folder + "/" + path;
                            // openFd throws IOException, for example for a missing asset; the
                            // catch clears the task state and shows the dialog without tags.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            fetchingItem = null;
                            if (handler != null)
                                handler.post(new Audio236999ShowTrackInfoWithoutTags(this, item));
                        }
                    }

                    // Item is a stream URI
                    else
                    {
                        StreamLoadTask task = new StreamLoadTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }

            // If no item was found, dismiss dialog
            else
            {
                // With no item to fetch, for example after recreation lost it, an error runnable
                // is posted instead of starting a task.
                if (handler != null)
                    handler.post(new Audio236999ShowTrackInfoError(this));
            }
        }
    }

    // App is preparing menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get repeat mode menu item and submenu
        MenuItem setModeItem = menu.findItem(R.id.repeat_mode);

        // Ticks the repeat submenu entry that matches the stored mode, OFF unless the stored mode
        // is ONE_TRACK or ALL_TRACKS.
        if (setModeItem != null)
        {
            SubMenu setModeSubMenu = setModeItem.getSubMenu();
            if (setModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Check appropriate menu item
                int menuItemRes = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemRes = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = setModeSubMenu.findItem(menuItemRes);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Call superclass method
        return super.onPrepareOptionsMenu(menu);
    }

    // App is requesting permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The result acts on pendingItemId, saved by requestWritePermission, and only when the
        // first permission was granted. The pending fields are then cleared whatever the code.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        // Call superclass method
        super.onRestart();

        // Potentially ready to refresh playlist on Restart?
        if (playlistExpandable)
        {
            // An expandable list is refreshed on return to the activity. EXPANDED triggers a new
            // expansion, SAVED reloads the file with the default age limit, and any other status
            // does nothing.
            AdHelper.onActivityRestart();

            // Refresh playlist
            PlaylistStatus status = Audio236999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(Audio236999_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call superclass method
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call superclass method
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change; the flag makes onDestroy
     * and onUserLeaveHint leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set flag so the player isn't stopped
        retainingInstance = true;

        // Call superclass method
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the transient state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call superclass method
        super.onSaveInstanceState(outState);

        // Save transient variables
        if (fetchingItem != null)
            outState.putParcelable("GettingTrackInfo", fetchingItem);
        // fetchingItem is only written when set, and onCreate reads a missing key as null, which
        // is the same meaning.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save visible scroll position, if possible
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise the key is left out and onCreate defaults it to 0.
            if (scrollView != null)
            {
                // Save scroll position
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

        // Save other settings
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three broadcast receivers. onStop undoes each of
     * these, so every start and stop pair registers and unregisters once.
     */
    @Override
    protected void onStart()
    {
        // Call superclass method
        super.onStart();

        // Get previous player type (stream or local file)
        playerType = PodcastPreferences.getPlayerType(this);

        // If service isn't already bound, bind it
        if ((serviceBound == false) && (serviceBindRequested == false))
        {
            // serviceBindRequested is set before binding, so a second onStart before the
            // connection callback cannot bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
            // Binds the soundboard service with its START action and player type 1, then binds the
            // cache service in the same step.
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio state BroadcastReceiver if necessary
        if (audioServiceReceiver == null)
        {
            // Create filter
            IntentFilter filter =
                    new IntentFilter("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.ERROR");
            // Receivers are registered at start and unregistered at stop, so broadcasts only reach
            // the activity while it is visible.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register set ringtone BroadcastReceiver if necessary
        if (setRingtoneReceiver == null)
        {
            // Create filter
            IntentFilter filter = new IntentFilter(
                    "com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Register playlist BroadcastReceiver if necessary
        if (playlistManagerReceiver == null)
        {
            // Create filter
            IntentFilter filter = new IntentFilter(
                    "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves the expanded list unless the manager is still saving or expanding, then releases
     * everything onStart acquired.
     */
    @Override
    protected void onStop()
    {
        // Call superclass method
        super.onStop();

        // If playlist was expanded, write it to disk
        if (playlistExpandable &&
                !Audio236999_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel resynchronization task
        if (cacheRefreshTask != null)
        {
            // The cache refresh task is cancelled so its result does not update a stopped screen.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBindRequested)
        {
            // Both connections are unbound together, because onStart binds them together under the
            // same guard.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Release receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear user interface references
        trackTitleView = null;
        // seekBar being null ends the progressUpdater loop on its next run, and clearing
        // trackTitleView forces a fresh lookup after restart.
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stores the toolbar swatch color; -1 means no color was found and leaves the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor0, int swatchColor50)
    {
        // Remember color
        if (swatchColor0 != -1)
            toolbarColor = swatchColor0;
    }

    /**
     * Called when the user leaves on their own, for example with the Home button; playback stops
     * unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Stop player
        if ((audioService != null) && !retainingInstance &&
                (audioService.isPlaying()))
        {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
    }

    /////////////
    // Methods //
    /////////////

    @Override
    protected void setContentView()
    {
        // Supplies the layout used for this activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio236999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Get names from resources
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether a parent is reachable for the "material" setting.
        return (parentChecker.isReachable(this, "material"));
    }

    /////////////////////
    // Private methods //
    /////////////////////

    /**
     * Gets the descriptive text for an item.
     * @param item the AudioItem.
     * @return the descriptive text.
     */
    private String describeItem(AudioItem item)
    {
        // Get item title
        String title = "";
        // Builds "title (artist, album, year)" from the non-empty parts and adds the URI for
        // remote items. For example title "Giggle", artist "Kid", album "Sounds" gives "Giggle
        // (Kid, Sounds)". With no title the URI alone is used, and an empty result stays empty
        // instead of being wrapped in the listening_to text.
        if (item != null)
        {
            // Use item title as track name
            title = item.title;

            // Does item have something besides a title?
            if ((title != null) && (title.length() > 0))
            {
                // Build description
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The parentheses are only added when at least one of artist, album or year is
                // present, so a plain title stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    // Build description
                    title = title + " (";
                    if (haveArtist)
                    {
                        // Describe artist, album, and year
                        title = title + artist;
                        if (haveAlbum)
                            title = title + ", " + album;
                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title = title + album;
                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveYear)
                        title = title + year;
                    title = title + ")";
                }

                // Add URI if the item is remote
                if (item.isRemote())
                {
                    // A remote URI follows the description after one space.
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // Item is only a URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    title = item.uri;
                else
                    title = "";
            }
        }

        // Add "now playing" text
        return (title.length() == 0) ? title : getString(R.string.listening_to, title);
    }

    /**
     * Requests Write Storage permission from the user.
     * @param requestCode for the request (e.g. REQUEST_RINGTONE_PERMISSION).
     * @param itemId of the item in the List.
     */
    private void requestWritePermission(int requestCode, int itemId)
    {
        // The pending fields are set first, so the rationale dialog, the system prompt and
        // onRequestPermissionsResult all act on the same request.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains it
            // first; OK then raises the permission prompt with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog gives this listener to both buttons, so which tells
                        // OK, which raises the prompt, from Cancel, which clears the pending
                        // request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio236999.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Perform pending task
            switch (requestCode)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending request
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Save list position to shared preferences.
     */
    private void saveListPosition()
    {
        // Get scroll position of visible list view and save it
        if (layoutManager != null)
        {
            // Stores the first fully visible row; when none is fully visible, such as a row taller
            // than the screen, NO_POSITION is stored as 0.
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    // commit writes synchronously, so the value is saved before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts Audio236999_PlaylistManager to load a previously expanded or
     * saved playlist.
     * @param maxLoadAge maximum allowed age of the file in milliseconds.
     */
    private void startPlaylistLoad(long maxLoadAge)
    {
        // Load playlist using Audio236999_PlaylistManager
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.LOAD",
                null, this, Audio236999_PlaylistManager.class);
        // The manager loads the saved JSON file if it is no older than maxLoadAge and replies with
        // a broadcast that PlaylistManagerReceiver handles.
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
                "Audio236999_playlist.json");
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAge);
        startService(intent);
    }

    /**
     * Refreshes visible list, if any, and restores the saved list position.
     */
    private void refreshList()
    {
        // Clear all list content unless Adapter is already assigned
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as its listeners; later calls
            // only give the existing adapter the new playlist.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio236999));
            else
            {
                // Refresh contents
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Get saved scroll position of the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the row saved by saveListPosition, or to the top if none was
                // saved.
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start track if pending start is still in effect
            if (pendingStart && (playlist != null) && (audioService != null))
            {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                // A pending start plays the first track when the player is stopped, or paused on a
                // different list; a player paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(0);
                pendingStart = false;
            }
        }
    }

    /**
     * Requests Audio236999_PlaylistManager to expand the playlist and
     * save it to a file.
     */
    private void requestPlaylistExpand()
    {
        // Expand playlist using Audio236999_PlaylistManager
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio236999_PlaylistManager.class);
        // The built playlist has only an ID and modes, and is placed in the manager's static
        // holder for the manager to fill from the resource arrays named in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio236999/playlist_719570_617121_236999";
        builder.source = Playlist.StartReason.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio236999_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236999_track_files);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236999_track_titles);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236999_track_descriptions);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236999_track_types);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
                "Audio236999_playlist.json");
        // Asking the manager to save after expanding is why the expanded broadcast handler does
        // not call savePlaylist.
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner started next runs until the expanded or error broadcast calls
        // stopRefreshProgress.
        startService(intent);

        // Show "Refresh" action menu item in "refreshing" state
        startRefreshProgress();
    }

    /**
     * Set repeat mode for playback and update display.
     * @param repeatMode repeat mode constant.
     * @param repeatModeString repeat mode description.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String repeatModeString)
    {
        // Set repeat mode in service, if bound
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set repeat mode in playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save repeat mode
        SharedPreferences prefs =
                getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Display toast
        if ((repeatModeString != null) && (repeatModeString.length() > 0))
        {
            if (repeatModeString != null)
            {
                // Display repeat mode
                if (toast == null)
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);

                // Update message
                if (toast != null)
                {
                    toast.setText(repeatModeString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Get the current repeat mode from preferences, the playlist,
     * or the service.
     * @return repeat mode the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Check preferences first
        Playlist.RepeatMode repeatMode = null;
        // The stored preference wins, with OFF as default. Enum.valueOf throws
        // IllegalArgumentException if the stored string names no constant.
        SharedPreferences prefs =
                getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // Get from playlist if not already obtained
        if (repeatMode == null)
        {
            // The playlist and the service are only consulted when no preferences object was
            // returned.
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                // Check audio service next
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the current shuffle mode.
     * @return shuffleMode the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Shuffle defaults to sequential
        Playlist.ShuffleMode shuffleMode =
                Playlist.ShuffleMode.SEQUENTIAL;

        // Get from playlist if not already obtained
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                // Check audio service next
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shows a track title and its associated information.
     * @param item the AudioItem with the track to show information about.
     * @param result information about the track.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // References
        infoTask = null;
        // The fetch references are cleared at once, while the dialog work is posted to the
        // main-thread handler because this may be called from a task callback.
        fetchingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With metadata, the title becomes the item title, a blank line, then the song
                    // title; for example "Station" and "Tune" give "Station", an empty line and
                    // "Tune". The station status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    String lineSeparator = System.getProperty("line.separator");

                    // Is metadata available?
                    if ((result != null) && (result != TrackMetadata.empty()))
                    {
                        // Store track title plus song title
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Show station information
                        trackInfoShoutcast =
                                (result.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those rows;
                    // the description comes from the item and the scroll offset restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    /**
     * Shows a confirmation dialog to the user.
     * @param message the dialog message.
     * @param okAction the DialogInterface.OnClickListener.
     * @param cancelAction the DialogInterface.OnCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAction,
                                   DialogInterface.OnCancelListener cancelAction)
    {
        // The same click listener is given to OK and Cancel, so callers switch on which; back or
        // outside touches go to cancelAction.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okAction).setNegativeButton(android.R.string.cancel, okAction).setOnCancelListener(
                cancelAction).create().show();
    }

    /**
     * Gets whether the metadata HTML received by a metadata reader is different
     * from the last bad HTML (HTML that did not provide the requested data).
     * @param html the HTML returned by a metadata reader.
     * @return whether a new server response was received.
     */
    private boolean isNewHtml(String html)
    {
        // A null response counts as not new, so no fetch is started for an item without a URI.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Redirect to Settings for Write Settings permission request.
     * @param requestCode the type of ringtone.
     * @param itemId the itemId of the AudioListItem.
     */
    private void requestSettingsPermission(int requestCode, int itemId)
    {
        // Request Write Settings permission request
        pendingRequestCode = requestCode;
        // Both fields are stored before the settings screen opens, so onActivityResult can resume
        // the storage request with them.
        pendingItemId = itemId;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Permission has not been granted.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this app's package;
                                // the result returns to onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse(
                                        "package:com.ellelor.funnyringtonesbabysound"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
        showConfirmDialog(message, okListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) the permission is granted at install, so true is returned
        // without asking.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Get if device has a phone radio.
     * @return true if the device is cellular.
     */
    private boolean isCellular()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gets whether the player is playing this activity's playlist.
     * @return true if the service playlist matches this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and the service's list isSameAs
        // this one.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Synchronizes a new playlist with the playlist in AudioService.
     * @param newPlaylist the playlist to hand to the service.
     */
    private void updateFromService(Playlist newPlaylist)
    {
        // Hands the new list to the service, keeping its place. If the service's list is not equal
        // to the activity's but the same list, the service's current track is found in the new
        // list by item and then by URI; a service on a different list is left alone. The playback
        // position is copied when the service has a list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist existing = audioService.getPlaylist();
            if (existing != null)
            {
                Playlist.ensureLoaded();
                // Callers pass the playlist field itself, so this checks whether the service's
                // copy already equals the one being handed over; if it does, index mapping is
                // skipped.
                if (!existing.isEqualTo(playlist))
                {
                    // A service playing a different list returns early and never receives the new
                    // one.
                    if (!existing.isSameAs(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = existing.getCurrentIndex();
                    // The service's index is kept when its item is still the playing one;
                    // otherwise the playing item is searched for in the new list. For example, a
                    // track at index 4 in the old list found at index 3 in the new one sets the
                    // current index to 3.
                    if ((index == -1) || !AudioItem.isSameTrack(existing.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback position is taken from the service so handing over the new list
                // does not restart the track.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Background task that synchronizes cache state with the playlist items.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /** Point to outer Audio236999 instance. */
        Audio236999 audio;

        /**
         * The audio field must be set before execute, since checkItemFiles reads every field
         * through it. The boolean result is boxed to Boolean for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Check file status
            return checkItemFiles();
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean refresh = (Boolean)obj;
            // The list is only redrawn when the check changed something, the task was not
            // cancelled and the list view still exists.
            if (!isCancelled() && refresh && (audio.recyclerView != null))
            {
                // Update list icons
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Brings cached item states in line with the files and the player. Without a player it
         * only marks available items whose file is gone, or caching is off, as unavailable. With a
         * player it also restarts queued downloads when allowed, sets stale PLAYING or STREAMING
         * items to STOPPED, and marks the now-playing item. It returns whether any state changed.
         */
        private boolean checkItemFiles()
        {
            // Initialize return value
            boolean notifyNeedsUpdate = false;

            // Do nothing if there is no playlist or cache service
            if ((audio.playlist == null) || (audio.audioCacheService == null))
                return notifyNeedsUpdate;

            boolean cachingAllowed = NetworkState.isCachingAllowed();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            AudioCacheService cache = audio.audioCacheService;

            // Without a player, only check that available files still exist
            if (audio.audioService == null)
            {
                int count = audio.playlist.size();
                // Every loop also checks isCancelled, so a cancel from onStop ends the scan
                // between items.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        // An item stays available only while caching is allowed and its file
                        // exists; for example, turning caching off marks every available item
                        // unavailable on the next scan.
                        if (cache.hasItem(uri) && cache.getItem(uri).available &&
                                !(cachingAllowed && Audio236999.isCachedFilePresent(audio, uri)))
                        {
                            cache.setAvailable(uri, false);
                            notifyNeedsUpdate = true;
                        }
                    }
                }
                return notifyNeedsUpdate;
            }

            // Iterate all playlist items
            boolean playerIsPlaying =
                    audio.playlist.isSameAs(audio.audioService.getPlaylist());
            // When the player is on another list, nowPlaying is an empty item, so no row here
            // counts as playing.
            AudioItem nowPlaying = playerIsPlaying ?
                    audio.audioService.getCurrentItem() : AudioItem.empty();
            int count = audio.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++)
            {
                // Get item
                AudioItem item = audio.playlist.getItem(i);
                if (item != null)
                {
                    // Get item URI
                    String uri = item.uri;
                    boolean isNowPlaying = item.isSameAs(nowPlaying);

                    // If in cache as already available, make sure file still exists
                    if (cache.hasItem(uri))
                    {
                        CacheItem cacheItem = cache.getItem(uri);
                        if (cacheItem.available &&
                                !(cachingAllowed && Audio236999.isCachedFilePresent(audio, uri)))
                        {
                            cache.setAvailable(uri, false);
                            notifyNeedsUpdate = true;
                        }

                        // Get cached item status to determine appropriate action
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued items are only downloaded when the network state allows it, and
                        // never for live streams or items that cannot be downloaded.
                        if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                cache.download(item.uri, false, false);
                        }
                        else if ((status == CacheItem.CacheState.PLAYING) ||
                                (status == CacheItem.CacheState.STREAMING))
                        {
                            // A PLAYING or STREAMING state is kept only for the item the player is
                            // actually on; any other item is reset to STOPPED.
                            if (!playerIsPlaying || !isNowPlaying)
                            {
                                // Switch to stopped
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                notifyNeedsUpdate = true;
                            }
                        }
                    }

                    // Update the state of the now playing item
                    if (playerIsPlaying && isNowPlaying)
                    {
                        // Sets the now-playing item to STREAMING or PLAYING depending on the
                        // service, or PAUSED when the service is paused; a stopped service changes
                        // nothing here.
                        if (audio.audioService.isPlaying())
                        {
                            if (audio.audioService.isStreaming())
                            {
                                // Set status as streaming
                                cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                notifyNeedsUpdate = true;
                            }
                            else
                            {
                                // Set status as playing
                                cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                notifyNeedsUpdate = true;
                            }
                        }
                        else if (audio.audioService.isPaused())
                        {
                            // Set status as paused
                            cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                            notifyNeedsUpdate = true;
                        }
                    }
                }
            }

            return notifyNeedsUpdate;
        }
    }

    private void savePlaylist()
    {
        // Save playlist using Audio236999_PlaylistManager
        Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.SAVE",
                null, this, Audio236999_PlaylistManager.class);
        intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
                "Audio236999_playlist.json");
        // The playlist goes into the manager's static holder before startService, so the manager
        // has it when it handles SAVE.
        Audio236999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays a track at the specified position in the playlist.
     * @param position the zero-based position of the tracks.
     */
    private void playTrack(int position)
    {
        // Set selected index
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Start track
        AudioItem item = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so position refers to the row as displayed; no adapter
        // or no service means nothing is played.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if ((item != null) && (audioService != null))
        {
            // Send play intent to service
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoResume(false);
            // The service gets the list before the play intent names a track index in it, as in
            // onClick.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear text view so it will be retrieved
            // during the next track status update
            trackTitleView = null;

            // Bind to service so status broadcasts can be received
            if (!serviceBound)
            {
                // The same play intent is reused to bind, so a start before binding still delivers
                // status broadcasts once connected.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Displays a status message.
     * @param statusMessage the status message.
     */
    private void showStatusText(String statusMessage)
    {
        // Save status message
        statusText = statusMessage;

        // Update view
        if (trackTitleView == null)
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusMessage);
    }

    /**
     * Sets the playlist item as a sound.
     * @param itemId the item ID.
     * @param soundType the sound type.
     */
    private void setAsSound(int itemId, int soundType)
    {
        // Get storage state
        String sdState = Environment.getExternalStorageState();

        // Write to storage card?
        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            if (playlist != null)
            {
                // Get item corresponding to selected list index
                AudioItem item = null;
                // An invalid index leaves item null, which gives the same error toast as a missing
                // item.
                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);

                // Make sure an item was retrieved
                if (item != null)
                {
                    // A live stream can't be saved as a sound
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                    // A ringtone can't be set on a device without a phone
                    else if (!isCellular() &&
                            (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    // Save sound file
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                }
                // No item was retrieved
                else
                {
                    // Show an error message
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a string describing the specified sound type.
     * @param type the sound type.
     * @return the type description.
     */
    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // value throws IllegalArgumentException, and setAsSound only passes these three.
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Blinker toggles the visibility of the current time view.
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Each run flips the time view between visible and invisible; blinkState only changes when
        // the view exists. For example, starting from false, the first run hides the view and sets
        // the flag to true for the next run to show it.
        @Override
        public final void run() {
            if (timeCurrentView != null)
            {
                // Get visibility value
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                if (timeCurrentView != null)
                    timeCurrentView.setVisibility(visibility);

                // Change flag
                blinkState = !blinkState;
            }
        }
    });

    // Update progress timer position and the corresponding view.
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position and reposts itself on the seek bar every 1000 ms while
        // playing; the loop ends when playback stops, the service is gone or onStop clears
        // seekBar.
        @Override
        public final void run()
        {
            // Update seek bar if audio service and view exist
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as is and shown as "0:00" instead
                    // of being formatted.
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(
                                    R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(
                                    R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormat.format(position));
                    }

                    // Keep updating seek bar at one second intervals
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the Refresh action to show the spinner, or records the request until
     * onCreateOptionsMenu has a menu item to expand.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the pending request in all cases, so a later menu creation does not start the spinner
     * again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    ///////////////////////
    // Static accessors  //
    ///////////////////////

    static void applyMetadata(Audio236999 audio, AudioItem item, TrackMetadata result)
    {
        // Fills the same fields as showTrackInfo, with the same text layout, but writes them
        // straight into the instance without dialogs, the handler, or changes to the scroll offset
        // or the showing flag.
        if ((result != null) && (result != TrackMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
                audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? audio.getString(R.string.metadata_status_online)
                            : audio.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else
        {
            audio.trackInfoTitle = item.title;
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static boolean isCachedFilePresent(Audio236999 audio, String uri)
    {
        // False when the cache service is unbound or the URI is null or empty; otherwise true only
        // if the file at the cache service's path for the URI exists.
        return (audio.audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audio.audioCacheService.getPath(uri)).exists();
    }

    static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    static void showTrackInfo(Audio236999 audio, AudioItem item, TrackMetadata result)
    {
        // Static entry points let helper classes reach private members; this one forwards to the
        // dialog-showing instance method.
        audio.showTrackInfo(item, result);
    }

    static void handPlaylistToService(Audio236999 audio, Playlist playlist)
    {
        // Forwards to updateFromService, which keeps the service's track and position when the
        // lists match.
        audio.updateFromService(playlist);
    }

    static int clearPendingRequestCode(Audio236999 audio)
    {
        // Each of these clear helpers assigns the reset value and also returns it, so callers can
        // use the call in an expression.
        audio.pendingRequestCode = -1;
        return -1;
    }

    static int clearPendingItemId(Audio236999 audio)
    {
        audio.pendingItemId = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio236999 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio236999 audio)
    {
        audio.fetchingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio236999 audio)
    {
        audio.infoTask = null;
        return null;
    }

    static void setCurrentTimeText(Audio236999 audio, String text)
    {
        // Same lazy lookup of the time view as the broadcast receiver, caching the view on the
        // activity.
        if (audio.timeCurrentView == null)
            audio.timeCurrentView = (TextView) audio.findViewById(R.id.time_current);
        if (audio.timeCurrentView != null)
            audio.timeCurrentView.setText(text);
    }

    static void playFirstTrack(Audio236999 audio)
    {
        // Always starts at the first track of the list.
        audio.playTrack(0);
    }

    static boolean clearPendingRefresh(Audio236999 audio)
    {
        // Clears pendingStart, so neither refreshList nor the service connection starts the first
        // track later.
        audio.pendingStart = false;
        return false;
    }

    static AudioCacheStore clearCacheLoader(Audio236999 audio)
    {
        // Drops the loader reference, as the cache service's disconnect callback does.
        audio.cacheLoader = null;
        return null;
    }
}
