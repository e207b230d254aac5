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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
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
 * The activity is both the row-click listener and the context-menu listener of its own
 * PlaylistAdapter; refreshList passes this for both roles when it creates the adapter.
 */
public class Audio236998 extends AndromoActivity
        implements android.view.View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * The adapter is only created in refreshList, so until a playlist is ready getAdapter()
     * returns null, which is why every caller checks the adapter before using it.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveScrollPosition can read the first fully visible row and refreshList
     * can scroll back to it after the playlist changes.
     */
    protected LinearLayoutManager layoutManager;


    ///////////////////////////////////////////////////////////////////////////
    // LifeCycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is initialised first because setToolbarTitle and findViewById below need
        // the content view and toolbar that it sets up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio236998_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means the station was not chosen yet; it is looked up once and later used
        // as the share text fallback when no track title is available.
        if (stationIndex == -1) {
            stationIndex = StationNameHelper.getStationIndex(this);
        }

        // Becomes true when the saved state holds a track whose info was still being fetched; it
        // later forces a zero age limit on the playlist load.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // onPrepareDialog reads pendingItem when the getting-info dialog is prepared, so
            // restoring it lets a fetch that was cut off by a restart be run again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed to the title view straight away so an error
            // message survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh menu item does not exist yet at this point, so the spin request is only
            // remembered; onCreateOptionsMenu starts the animation when it sees this flag.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // With this false, neither refreshList nor onServiceConnected starts track 0 by
        // themselves.
        pendingAutoPlay = false;

        // When the manager is already loading, no playlist is built here; the pending load
        // finishes with a broadcast that PlaylistManagerReceiver handles.
        if (!Audio236998_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track-type and track-file resource arrays alone.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio236998_track_types,
                    R.array.Audio236998_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The saved playlist file is accepted when it is younger than one day
                // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) on a normal start, but when track info
                // was showing or being fetched the age limit passed is 0.
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoRequested) ? MAX_AGE_MILLISECS : 0;
                // The result comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
                // the second one makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list can be shown before onCreate returns.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id that expandPlaylist gives its seed playlist, so both ways of
                // building produce a playlist with one identity.
                builder.id = "Audio236998/playlist_719570_617121_236998";
                builder = builder.fromResources(this,
                        R.array.Audio236998_track_files,
                        R.array.Audio236998_track_titles,
                        R.array.Audio236998_track_descriptions,
                        R.array.Audio236998_track_types);
                builder.source = Playlist.StartReason.MANUAL;
                // Shuffle and repeat modes come from the stored settings, not from the resources,
                // so the user's last choice carries over to a freshly built playlist.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Creates or updates the adapter for the new playlist and restores the saved
                // scroll position.
                refreshList();
            }
        } else {
            // Only a fresh start needs these flags recomputed; after a restart they were already
            // read from the saved bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio236998_track_types,
                        R.array.Audio236998_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is expanding right now, the refresh spinner is requested; with no
            // menu item yet, startRefreshAnimation only sets refreshSpinning.
            if (Audio236998_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys now change the music stream, which is the stream the tracks play
        // on, instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept so onPause can tell a rotation (rotation differs)
        // from the user leaving (rotation unchanged).
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Layout
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static ParentChecker with the "material" key to decide whether the
        // parent activity can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio236998_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Options
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When sharing is visible the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuVisible) {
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

        // The refresh item exists only for expandable playlists; its reference is kept so the
        // start and stop animation methods can expand or collapse its action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin that was requested before the menu existed (refreshSpinning) is started now
            // that the item is available.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes building the menu; the inflater is passed so it can add its own
        // items to the same menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Marks the repeat submenu entry that matches the stored repeat mode each time the menu
        // opens; OFF, and any mode not listed in the switch, maps to the off entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handles item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // foundIt stays false for unhandled ids so the base class gets a chance at them at the
        // end.
        int id = item.getItemId();
        boolean foundIt = false;

        switch (id) {
            case R.id.stop:
                // Playback is stopped by sending the stop action to the service's own class
                // through startService, not by a direct method call on the bound service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                foundIt = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                foundIt = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's active track title (plus URI for
                // remote items), then the playlist's current item through buildTitle, then the
                // station name.
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    title = audioService.getTrackTitle();
                    // A missing or empty title, or one equal to the no_track placeholder, counts
                    // as no title, so the placeholder is never shared.
                    if (title == null || (title.length() <= 0) ||
                            title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote item the URI is appended after a space, for example
                    // listening_to applied to the title, then a space, then the stream URI.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTitle(playlist.getCurrentItem());
                }
                // When every source gave an empty string, the station name wrapped in listening_to
                // is shared instead, so the share text is never empty.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                foundIt = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to the
                // same row once PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                foundIt = true;
                break;

            // The shuffle items only break without setting foundIt, so they end up in the base
            // class handler.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }

            // Each repeat item applies its mode only when a playlist exists, and passes a null
            // message so no toast is shown for menu choices.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    foundIt = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    foundIt = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    foundIt = true;
                }
                break;
            }
        }
        if (!foundIt) {
            foundIt = super.onOptionsItemSelected(item);
        }
        return foundIt;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Click handling
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The service is given this playlist before play is sent; the intent carries the
            // current index, or 0 when there is no playlist, and player type 1.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous is sent to the service; otherwise
                // only the local cursor moves and the rows are redrawn to show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // The MANUAL trigger marks the step as a user action when the playlist
                        // decides which track comes next.
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String shuffleMessage;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat mode one step around the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // back to OFF, and shows a toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Context menu
    ///////////////////////////////////////////////////////////////////////////

    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags switch the matching context-menu entries on; onContextItemSelected checks them
     * again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the track index, which onContextItemSelected decodes; an
        // invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices whose phone type is PHONE_TYPE_NONE, since
            // such a device has no ringtone to set.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored so no play is
        // attempted for a row that is gone.
        if (index >= 0) {
            playTrack(index);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Context Menu Item selection
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = false;
        // The item id is the track index set in onCreateTrackContextMenu; -1 means the entry did
        // not come from that menu and is left to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // For each sound type, write-settings permission is needed first; when it is
                // already present the storage permission step runs, otherwise the settings step
                // runs and onActivityResult continues the chain.
                case 1:  // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SOUND_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:  // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SOUND_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:  // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SOUND_TYPE_ALARM, trackIndex);
                        } else {
                            requestSettingsPermission(SOUND_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;
                case 4: // share
                    // The share text is built for the chosen row, not for the playing track; an
                    // empty text falls back to the station name, and an unreadable item shows an
                    // error toast instead.
                    if (shareMenuEnabled) {
                        String info = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                info = buildTitle(audioItem);
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, StationNameHelper.getStationName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    // The item is parked in pendingItem and the progress dialog is shown;
                    // onPrepareDialog for that dialog starts the actual fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play
                    // Only downloadable items that are not live streams are fetched; a bound cache
                    // service is called directly, otherwise a DOWNLOAD intent with the URI and
                    // AUTOPLAY true starts the service.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12: // download
                    // Same path as download and play, but with autoplay false in both the direct
                    // call and the intent.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel
                    // Cancelling is only possible through a bound cache service; with no binding
                    // this entry does nothing.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14: // play
                    // Play and stream share one path; playTrack and the service decide how the
                    // item is played.
                    playTrack(trackIndex);
                    break;
                case 15: // stream
                    playTrack(trackIndex);
                    break;
                case 16: // pause
                    // Pause and stop act only when this playlist is the service's and the row is
                    // its current track, so a menu on another row cannot stop unrelated playback.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: // clear progress
                    // For the current track, playback is reset and its cached progress set to 0;
                    // for any other track only the cached progress is cleared, which needs a bound
                    // cache service. Rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoResume(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete local file
                    // The cached file is deleted directly through a bound cache service, or
                    // through a DELETE intent carrying the URI when not bound.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }

                    }
                    break;
                default:
                    // Unknown group ids return the base class result directly, skipping done =
                    // true below.
                    return super.onContextItemSelected(item);
            }
            done = true;
        }

        return done ? true : super.onContextItemSelected(item);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Ringtone
    ///////////////////////////////////////////////////////////////////////////

    private boolean pendingAutoPlay;

    /**
     * The pending fields are set before anything else because the dialog, permission and
     * activity-result callbacks read them later; when storage permission is already granted the
     * sound is set at once and the fields are cleared.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        // Later, after the user gives permission, the handler in onRequestPermissionsResult()
        // will call setAsSound() because it will see this pending request.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // On OK the permission is requested with pendingPermissionType as the request
                // code; Cancel or dismissing the dialog clears both pending fields so a stale
                // request cannot run later.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio236998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio236998.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the activity's sound type (1 to 3) to the RingtoneManager type that setAsSound
            // and SetRingtoneService expect.
            switch (ringtoneType) {
                case SOUND_TYPE_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_TYPE_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * These values double as permission request codes, so onRequestPermissionsResult can tell from
     * the code alone which sound type was asked for.
     */
    static final int SOUND_TYPE_RINGTONE = 1;
    static final int SOUND_TYPE_NOTIFICATION = 2;
    static final int SOUND_TYPE_ALARM = 3;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Only a grant in the first result triggers setAsSound; a denial or an empty results
        // array, which happens when the request is interrupted, does nothing.
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every outcome, including request codes handed to the
        // base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Activity request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending request, then asks the user before opening the system screen where the
     * app can be allowed to modify system settings.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.ellelor.funnyringtonesbabysound"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the settings screen is not used; permission is checked again
        // directly, and when granted the chain continues to the storage step with the stored type
        // and index.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Both fields use -1 to mean no pending request; onActivityResult resumes only when both are
     * set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Utility
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses, then
     * the URI for remote items, all wrapped in listening_to. Example: title Giggle, artist A,
     * album B gives Giggle (A, B).
     */
    private String buildTitle(AudioItem item) {
        String info = "";
        if (item != null) {
            info = item.title;
            // With no title the URI alone is used, without the metadata part; with neither the
            // text stays empty.
            if (info == null || info.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                } else {
                    info = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Comma separators are only placed between parts that exist, so a year alone gives
                // (year) and never a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", ";
                            info += album;
                        }
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }

                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
        }

        // An empty result is returned unwrapped so callers can detect it and fall back to the
        // station name.
        if (info.length() > 0) {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers dismissing with back or a touch outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesNoListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Gives the display name used in toasts; any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String result = "";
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


    ///////////////////////////////////////////////////////////////////////////
    // Player
    ///////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * serviceBound is true while playerConnection is connected; serviceStartRequested marks that
     * bindService was called, so onStart does not bind twice. Both are reset in onStop.
     */
    private boolean      serviceBound = false;
    private boolean      serviceStartRequested = false;

    /**
     * Adopts the bound playback service and reconciles its playlist with the one shown here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            //get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one; if it already
                // plays the same playlist, the activity switches to the service's instance so the
                // rows show its current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the service; it plays track 0 and then clears the flag so it
                // happens once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * The current index is set first so the list shows the chosen row even when playback cannot
     * start; playing needs both an adapter item at that index and a service reference.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 1;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", index);
            // The play intent goes through startService so the service keeps running apart from
            // the binding.
            startService(serviceIntent);

            // Dropping the cached title view makes setStatusText look the view up again next time.
            titleView = null;

            // If the binding was lost, the same play intent is used to bind again and
            // serviceStartRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only when the service reference exists and plays this same playlist; previous, next and
     * AudioServiceReceiver use it to decide whether service events concern this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    ///////////////////////////////////////////////////////////////////////////
    // Export
    ///////////////////////////////////////////////////////////////////////////

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Setting a sound requires mounted external storage, a playlist and a valid index; live
        // streams cannot be used, and a ringtone needs telephony, while notification and alarm
        // sounds do not.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!(hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual copy and registration run in SetRingtoneService, which gets
                        // the item, the playlist folder and the RingtoneManager type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Playlist
    ///////////////////////////////////////////////////////////////////////////

    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Replaced when the manager broadcasts a loaded or expanded playlist, or by the service's
     * instance in onServiceConnected; the adapter and service are given the same reference.
     */
    private Playlist     playlist;
    /**
     * Set from the resources in onCreate or from the saved bundle; it gates the refresh item, the
     * save in onStop and the reload in onRestart.
     */
    private boolean      playlistExpandable;

    /**
     * Asks the manager to load the saved JSON file when it is younger than maxAgeMillisecs; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.LOAD",
                null,
                this,
                Audio236998_PlaylistManager.class);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236998_playlist.json");
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner class,
     * then asks it to expand from the resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio236998_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio236998/playlist_719570_617121_236998";
        builder.source = Playlist.StartReason.MANUAL;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed is handed over through the manager's static setter before the intent is sent,
        // so it is in place when EXPAND is handled.
        Audio236998_PlaylistManager.setLoadedPlaylist(builder.build());

        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio236998_track_files);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio236998_track_titles);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio236998_track_descriptions);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio236998_track_types);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
                "Audio236998_playlist.json");
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created only once; later playlists are swapped into the existing
            // adapter so the RecyclerView keeps its state.
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio236998);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Rows restore to the index saved by saveScrollPosition, or row 0 when none was
                // saved.
                int ndx = settings.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(ndx);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different playlist; a paused same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Moves the service over to the freshly loaded playlist, keeping the current track when possible.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // With no playlist in the service, the new one is simply handed over; otherwise the new
        // playlist is given the service's current track and playback position before the swap.
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service plays something other than this screen's playlist and it is not
                // the same identity as the loaded one, the service is left untouched.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the loaded playlist is searched by item and then by URI, and -1
                    // means no match.
                    int oldNdx = oldPlaylist.getCurrentIndex();
                    if (oldNdx == -1 ||
                            !AudioItem.isSameTrack(oldPlaylist.getItem(oldNdx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldNdx = loadedPlaylist.indexOf(currentItem);
                            if (oldNdx == -1) {
                                oldNdx = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldNdx = -1;
                        }
                    }
                    // The index is applied only when it is valid in the loaded playlist, so a
                    // track removed by the reload leaves the default index.
                    if (loadedPlaylist.isValidIndex(oldNdx)) {
                        loadedPlaylist.setCurrentIndex(oldNdx);
                    }
                }
                // Copying the position lets the service continue the same track at the same point
                // after the swap.
                loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Key for the saved first visible row, stored in the activity's private preferences.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Repeat mode is kept by name under REPEAT_MODE, defaulting to OFF; an unknown stored name
     * makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Same preference file and key that setRepeatMode writes.
        SharedPreferences settings = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle mode is not read from preferences; this method yields SEQUENTIAL, which seeds the
     * playlist builders and the receiver.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, returned when no row is fully visible, for example on an
            // empty list, is stored as 0.
            int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ndx == RecyclerView.NO_POSITION) {
                ndx = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, ndx);
                    // commit writes synchronously, so the index is on disk before the refresh or
                    // pause that follows.
                    editor.commit();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Caching
    ///////////////////////////////////////////////////////////////////////////

    private static final String CACHE_FILENAME = "Audio236998_cache.dat";

    /**
     * Null until cacheConnection connects; download and delete fall back to service intents while
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean           cacheBound;
    private AudioCacheStore       pendingLoader;
    /**
     * On connect the cache service is asked to load this screen's cache file, so entries for this
     * playlist are available to the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            //get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Disconnect clears the bound flag and the pending loader, but keeps the service
            // reference.
            pendingLoader = null;
        }
    };


    /**
     * Reconciles cache entries with the files on disk and the player state in the background;
     * audio must be set before execute, and the Boolean result tells onPostExecute whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio236998 audio;

        @Override
        protected final Object doInBackground(Object[] optional) {
            boolean updated = false;

            // Without a playlist or a bound cache service there is nothing to sync and false is
            // returned.
            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean isStorageReady = NetworkState.isCachingAllowed();
                boolean isOnline = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean isSamePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // For another playlist an empty item stands in as current, so no row matches
                    // it.
                    AudioItem currentItem = isSamePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int len = audio.playlist.size();
                    for (int ndx = 0; ndx < len; ndx++) {
                        // Cancellation is checked on each row so onStop's cancel ends the loop
                        // early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            boolean isAvailable = false;

                            boolean hasUri = audio.audioCacheService.hasItem(uri);
                            if (hasUri) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                // An entry marked available is downgraded when storage is not
                                // ready or its file is gone; for example a deleted file sets
                                // available to false and marks the list for redraw.
                                if (cacheItem.available) {
                                    isAvailable = (isStorageReady &&
                                            audio.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(audio.audioCacheService.getPath(uri)).exists());
                                    if (!isAvailable) {
                                        audio.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading while downloads are allowed,
                                // but only for downloadable items that are not live streams.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states are left as they
                            // are.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the availability check runs; play states are
                    // not touched.
                    int len = audio.playlist.size();
                    for (int ndx = 0; ndx < len; ndx++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isAvailable = false;
                            boolean hasUri = audio.audioCacheService.hasItem(uri);
                            if (hasUri) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    isAvailable = (isStorageReady &&
                                            audio.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(audio.audioCacheService.getPath(uri)).exists());
                                    if (!isAvailable) {
                                        audio.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;


    ///////////////////////////////////////////////////////////////////////////
    // Toolbar
	///////////////////////////////////////////////////////////////////////////

	int stationIndex = -1;
	/**
	 * Set from the toolbar swatch; -1 means no colour and is ignored.
	 */
	private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Read in onCreateOptionsMenu to keep or remove the share item.
     */
    private boolean shareMenuVisible = true;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Service broadcasts are ignored unless this screen's playlist is the one the service plays;
     * state changes redraw the rows, position updates move the seek bar and time, and errors go to
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean handled = Audio236998.this.isPlayingPlaylist();
            if (handled) {
                if ("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are only applied while a seek bar exists; the time view is
                    // looked up lazily on first use.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.format(position));
                        }
                    }
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.funnyringtonesbabysound.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the playlist is replaced, so it compares the
                // service's playlist with the one shown before the load.
                boolean autoPlay = Audio236998.this.audioService != null &&
                        (Audio236998.this.audioService.getPlaylist() == null ||
                                Audio236998.this.audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loadedRepeatMode = Audio236998.this.loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = Audio236998.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio236998_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist gets the stored modes, replacing whatever modes it was
                    // loaded with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // The service is moved over first so its current track is kept, then the rows
                    // are redrawn and the playlist is saved back through the manager.
                    Audio236998.this.updateServicePlaylist(playlist);
                    Audio236998.this.refreshList();
                    Audio236998.this.savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save here because expandPlaylist already
                // asked the manager to save after expanding.
                boolean autoPlay = Audio236998.this.audioService != null &&
                        (Audio236998.this.audioService.getPlaylist() == null ||
                                Audio236998.this.audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loadedRepeatMode = Audio236998.this.loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = Audio236998.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio236998_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    Audio236998.this.updateServicePlaylist(playlist);
                    Audio236998.this.refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when a spin was requested but the refresh menu item did not exist yet.
     */
    private boolean refreshSpinning;
    /**
     * True when the toolbar should offer the refresh item; saved and restored with the instance
     * state.
     */
    private boolean refreshNeeded;

    /**
     * With a menu item, its action view is expanded; without one the request is stored for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item so a stale spin is not started later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist is handed to the manager through its static setter, then a SAVE intent names
     * the JSON file to write.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.SAVE",
                null,
                this,
                Audio236998_PlaylistManager.class);
        serviceIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236998_playlist.json");
        Audio236998_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Receivers
    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each receiver is non-null only while registered; onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    ///////////////////////////////////////////////////////////////////////////
    // Registration
    ///////////////////////////////////////////////////////////////////////////

    private boolean configChanging;

    /**
     * When the user leaves the screen, for example with the home key, playback is stopped unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        boolean isActive = audioService != null;

        if (isActive && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are the ones onCreate reads back; the track-info scroll offset is read
        // from the live view only while the dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        // Save whether the progress indicator should be spinning for the playlist refresh.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Save whether the refresh action is needed.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs during a configuration change after onPause, so the flag stays true
        // until onDestroy, which then leaves playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one guard, so the flags must be reset together,
        // as onStop does, or neither binds again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The playback binding uses the START action and player type 1 so the service knows
            // which player this screen expects.
            Intent bindIntent = new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START", null, this, SoundboardService.class);
            bindIntent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start with the DEFAULT category matching what the
        // senders add.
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
            IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need syncing; an EXPANDED status expands again and a SAVED
        // status reloads with the one-day age limit, other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio236998_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when pausing without a rotation change; a changed rotation means the
        // screen is only being recreated, so playback continues.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause so a later refreshList can restore it.
        saveScrollPosition();
        // Reset here so a pause that is not followed by a configuration change does not keep the
        // flag.
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved again while the manager is still saving.
        boolean locked = Audio236998_PlaylistManager.isSaving(this);
        if (playlistExpandable && !locked) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound under the same check that bound them in onStart.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        boolean isActive = audioService != null;
        // Unless the screen is only being recreated, playback that is still running is stopped
        // when the activity is destroyed.
        if (isActive && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // A running track-info task is cancelled so it does not post results to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    private void setStatusText(String text) {
        // The text is stored so onSaveInstanceState can keep it across recreation, and the view
        // lookup is cached in titleView.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String statusText;
    private TextView titleView;

    /**
     * The mode is applied to the service, the playlist and the stored preference, so menus,
     * builders and later loads all see it; an empty or null message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused and its text replaced, so repeated taps update a single
                // toast instead of queueing several.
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

    private Toast toast = null;


    ///////////////////////////////////////////////////////////////////////////
    // Seeker
    ///////////////////////////////////////////////////////////////////////////

    private SeekBar seekBar;
    /**
     * Looked up lazily the first time a position is shown.
     */
    private TextView timeCurrentView;
    private int progressLastValue = -536870913;
    private int progressPrevValue = -536870913;
    /**
     * Flipped on every blink tick; the tick shows the view when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    // Toggles the visibility of the current time on every tick.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text; -1 means not playing and shows
     * 0:00. It re-posts itself every 1000 ms only while the service is playing.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormat.format(position));
                        }
                    } else { // not playing
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                }
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // Track info
    ///////////////////////////////////////////////////////////////////////////

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs, passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created with the activity, so the runnables posted to it run on the UI thread, where dialogs
     * and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =  inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel clear the flag so the info dialog is not shown
                                // again after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so the next request creates a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // line and text only when its value is non-empty; for example an empty album hides all
            // three album views.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // header.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried for metadata only when their URI differs from lastHtml,
            // otherwise empty metadata is shown; files are read as an asset or as a stream to get
            // their tags.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Kick off AsyncTask to get the track info
                        pendingItem = item;
                        Audio236998MetadataListener listener = new Audio236998MetadataListener(this, item);
                        MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                        pendingTask = metaTask;
                        metaTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Open the file and extract track info, showing the dialog only
                    // if successful.
                    pendingItem = item;
                    Audio236998TrackInfoListener listener = new Audio236998TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uriString = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set,
                            // for example folder sounds and uri a.mp3 give sounds/a.mp3.
                            String assetPath = (playlist.folder == null ||
                                    "".equals(playlist.folder)) ? uriString :
                                    (playlist.folder + "/" + uriString);
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio236998ShowTrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamLoadTask streamTask = new StreamLoadTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item nothing can be fetched, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio236998ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * A null URI counts as not new, so no fetch is started for it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Package-level helpers that give the listener and runnable classes access to this activity's
     * private track-info state.
     */
    static void showTrackInfo(Audio236998 audio, AudioItem item, TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }
    static int resetTrackInfoScroll(Audio236998 a) { return a.trackInfoScrollY = 0; }
    static AudioItem clearPendingItem(Audio236998 a) { return a.pendingItem = null; }
    static TrackInfoTask clearTrackInfoTask(Audio236998 a) { return a.pendingTask = null; }

    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // The pending fields are cleared at once so a cancel arriving now finds nothing to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt on the
                    // next request.
                    Audio236998.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no metadata.
                    if (result != null && result != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title is shown under the item title after two line
                            // separators, for example item title, a blank line, then the song
                            // title.
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusString = result.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        String listenerString = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenerString = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenerString = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);

                        // The stream section is five lines: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = statusString + separator +
                                listenerString + separator +
                                peakListenerString + separator +
                                maxListenerString + separator +
                                bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Audio236998.this.showingTrackInfo = true;
                    Audio236998.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * State of the track-info dialog, written to and read from the saved instance state so the
     * dialog looks the same after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem;
    /**
     * The running info task, so cancel and destroy can stop it; null when no fetch is running.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written on one thread is seen by reads on another.
     */
    volatile String lastHtml;

    /**
     * Below API 23 write-settings access needs no runtime grant, so it counts as present; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE reports
        // its absence.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) Audio236998.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int deviceType = telephonyManager.getPhoneType();
            switch (deviceType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
            }
        }
        return hasTelephony;
    }
}
