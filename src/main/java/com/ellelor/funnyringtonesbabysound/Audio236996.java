/*
 * Runs a soundboard screen that lists a playlist's tracks in a RecyclerView and drives playback
 * through a bound audio service, with a second bound cache service for downloads and cache state.
 * Buttons, row clicks and context-menu choices become intents sent with startService, and replies
 * come back as broadcasts to three receivers that onStart registers and onStop removes. The
 * playlist is built from resource arrays, or for expandable playlists it is loaded, expanded and
 * saved by a separate playlist manager service that hands over the result through a static current
 * playlist. Setting a track as a ringtone, notification or alarm sound goes through a
 * write-settings step and a storage-permission step, with the pending choice held in two fields
 * between callbacks. A progress dialog and a track-info dialog show metadata fetched by background
 * tasks, and their state is written to and read back from the saved-instance bundle.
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

import com.ellelor.funnyringtonesbabysound.CacheItem.CacheState;
import com.ellelor.funnyringtonesbabysound.Playlist.RepeatMode;
import com.ellelor.funnyringtonesbabysound.Playlist.ShuffleMode;
import com.ellelor.funnyringtonesbabysound.Playlist.StartReason;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, track-click listener and context-menu listener, and
 * updateListAdapter passes it to the PlaylistAdapter in all three roles. Several package-level
 * static helpers near the end let the listener and task classes read and clear this activity's
 * fields from outside.
 */
public class Audio236996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View dialogView;
	int infoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched: the Info menu sets it, then showDialog(3) starts the
	 * fetch in onPrepareDialog. It is cleared on success, on failure and on cancel, and it is
	 * saved as "GettingTrackInfo" so a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml. When the two match, the metadata fetch is
	 * skipped and empty metadata is shown instead. The value is kept across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible. onPrepareDialog fills in the
	 * fields only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or updateListAdapter call starts track 0 and then
	 * clears it, so the automatic start happens at most once for each time it is set.
	 */
	private boolean pendingRefresh;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * serviceBound is set only once the connection arrives, while bindRequested is set as soon as
	 * bindService is called. onStart checks both so it never binds twice, and onStop unbinds if
	 * either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onStop and before onDestroy
	 * during a configuration change. onDestroy and onUserLeaveHint read it so they don't stop
	 * playback during a rotation, and onPause resets it for the next cycle.
	 */
	private boolean configurationChanging = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu starts the spinner once the refresh item is available, and the flag is
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private static boolean firstLaunch = true;
	private final Handler handler = new Handler();
	private CacheStatusTask cacheStatusTask;
	/**
	 * Together with pendingPosition, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which playlist row the user chose. This choice has to survive the trip to the
	 * settings screen and the permission dialog. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	/**
	 * Display rotation captured in onCreate. onPause compares the current rotation against it to
	 * tell a rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private String statusText;
	private AudioCacheStore pendingLoader;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until onCreate looks it up. It is used only to build the station-name fallback text when
	 * sharing.
	 */
	int stationIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, which is read as soon as the
			// connection arrives. Because serviceBound is set right after, a click that lands
			// before connection finds audioService still null and does nothing.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist
				// without starting playback. A service already holding the same playlist is kept
				// as is, and the activity adopts the service's instance so the list shows the
				// service's current track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Replacing the local reference matters because playlist state such as the
					// current index is read from this object everywhere else in the activity.
					playlist = servicePlaylist;
					// Prepare, but don't start
					audioService.playerType = 1;
					audioService.setAutoResume(false);
					// Show the service's playlist in the list
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// A playback start that was deferred until the service existed runs here. The flag
				// is then cleared so a later reconnection doesn't restart the first track.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The cache service is told the cache file name for this screen as soon as it is
			// bound. The connection sets cacheBound and audioCacheService, which the context-menu
			// actions and CacheStatusTask check before touching the cache.
			audioCacheService.requestCache("Audio236996_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * On each run this flips the current-time label between visible and invisible, with
	 * timeBlinkState holding which state comes next. The label is looked up lazily, so nothing
	 * happens until it has been found.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	private boolean timeBlinkState = false;
	/**
	 * Copies the service position into the seek bar and time label, and shows "0:00" when the
	 * service reports -1. It re-posts itself every 1000 ms only while the service is playing, so
	 * the loop ends on its own when playback stops and must be posted again to restart.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormat.format(seekPosition));
				}
			}
			else {
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share text for one item. For example, title "Laugh" with artist "Kid" and year
	 * "2010" but no album gives "Laugh (Kid, 2010)", and a remote item also gets a space and its
	 * uri appended. Without a title the uri alone is used. A null item or an empty result stays ""
	 * and is not wrapped in the listening_to string, which lets callers detect it and fall back to
	 * the station name.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else {
				trackTitle = item.uri;
				if (trackTitle == null || trackTitle.length() <= 0) {
					trackTitle = "";
				}
			}
		}
		if (trackTitle.length() > 0) {
			trackTitle = getString(R.string.listening_to, trackTitle);
		}
		return trackTitle;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the playlist row set in onCreateTrackContextMenu; an id of -1 is not
		// a track entry and goes straight to the base class.
		int menuIndex = menuItem.getItemId();
		boolean handled = false;
		if (menuIndex != -1) {
			int groupId = menuItem.getGroupId();
			switch(groupId) {
				case 1: // Set As Ringtone
					if (ringtoneMenuEnabled) {
						// On API 23 and later, writing system settings needs a separate grant.
						// Without it, the user is first sent to the settings screen, and
						// onActivityResult with request 50 continues to the storage step using the
						// saved code and row.
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(1, menuIndex);
						}
						else {
							requestWriteSettingsThenSet(1, menuIndex);
						}
					}
					break;
				case 2: // Set As Notification Sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(2, menuIndex);
						}
						else {
							requestWriteSettingsThenSet(2, menuIndex);
						}
					}
					break;
				case 3: // Set As Alarm Sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(3, menuIndex);
						}
						else {
							requestWriteSettingsThenSet(3, menuIndex);
						}
					}
					break;
				case 4: // Share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(menuIndex);
							if (item != null) {
								// Build a title from the track title, artist, album and year (if any),
								// followed by the URL (if shown)
								String shareTitle = buildTrackTitle(item);
								if (shareTitle.length() == 0) {
									// Fall back on station name
									shareTitle = getString(R.string.listening_to, StationNameHelper.getStationName(Audio236996.this, stationIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							}
							else {
								Toast.makeText(Audio236996.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio236996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// The dialog itself performs the fetch: onPrepareDialog for id 3 reads
				// pendingItem, so pendingItem has to be set before showDialog.
				case 6: // Info
					if (playlist != null) {
						AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				case 11: // Stream
					if (playlist != null) {
						AudioItem item = playlist.getItem(menuIndex);
						// Live streams and non-downloadable items are skipped. If the cache
						// service is bound it is called directly; otherwise an intent starts it
						// with the uri and the AUTOPLAY extra set to true. Download below differs
						// only by passing false in both places.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
								intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem item = playlist.getItem(menuIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
								intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14: // Play
				{
					playTrack(menuIndex);
					break;
				}
				case 15:
				{
					playTrack(menuIndex);
					break;
				}
				case 16: // Pause
					if (audioService != null && playlist != null) {
						// Pause acts only when the service holds this playlist and the chosen row
						// is its current track; for any other row the entry does nothing.
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
						if (isCurrent) {
							// Prepare, but don't start
							audioService.playerType = 1;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio236996.this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
						if (isCurrent) {
							// Prepare, but don't start
							audioService.playerType = 1;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
						}
					}
					break;
				case 18: // Reset
				{
					// For the current track, the service's playback is reset and the cached
					// progress for that uri is set to 0. For other rows only the cached progress
					// is reset, which needs the cache service. In both cases the list is redrawn
					// so the row shows the new progress.
					if (audioService != null && playlist != null) {
						boolean needsRefresh = false;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
						if (isCurrent) {
							// Prepare, but don't start
							audioService.playerType = 1;
							audioService.setAutoResume(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(menuIndex), 0);
							}
							needsRefresh = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(menuIndex), 0);
								needsRefresh = true;
							}
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // Delete
					if (playlist != null) {
						AudioItem item = playlist.getItem(menuIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							}
							else {
								Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base class result directly, skipping the handled =
					// true that every listed group reaches.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			// Defer to base class
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// The service receives the playlist on every press, so Play starts from the list's
			// current track, or from index 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio236996.this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
				startService(intent);
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Audio236996.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			// When the service holds this playlist it moves to the previous track itself.
			// Otherwise only the local playlist index moves and the rows are redrawn, with no
			// playback started.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Audio236996.this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio236996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Audio236996.this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio236996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			String message;
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves the
			// new mode and shows a toast with a matching message.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The adapter is created once with this activity as all three listeners, and later calls only
	 * swap the playlist in. The scroll position stored by saveListIndex is then restored. A
	 * pending refresh starts track 0 only if the service is stopped, or paused on a different
	 * playlist, so playback already running on this playlist is left alone.
	 */
	private void updateListAdapter() {
		if (recyclerView != null) {
			final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
			if (oldAdapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio236996));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The mode is written to three places: the service, the local playlist and a shared
	 * preferences file, stored under "REPEAT_MODE" as the enum name and written synchronously with
	 * commit. One toast object is reused, so quick taps replace its text instead of queueing new
	 * toasts. A null or empty message, as the options-menu path passes, shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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

	/**
	 * The stored preference wins, with OFF as its default. RepeatMode.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name. The playlist, service
	 * and OFF fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.ellelor.funnyringtonesbabysound.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// The mode starts as SEQUENTIAL, and that is the value builders, loaded playlists and the
		// shuffle indicator receive from this method.
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's private preferences.
	 * When no row is fully visible (for example with an empty list), RecyclerView.NO_POSITION is
	 * returned and 0 is stored instead. This runs in onPause and before a manual refresh.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstIndex);
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Checks only that the service holds this playlist by isSameAs, not that it is playing; the
	 * result is true while playback is paused or stopped too.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean isServicePlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isServicePlaying = playlist.isSameAs(servicePlaylist);
		}
		return isServicePlaying;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches the stored mode before the menu is shown;
		// any mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int repeatMenuItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ONE_TRACK: repeatMenuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatMenuItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem repeatModeItem = submenu.findItem(repeatMenuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share action is forced onto the toolbar when enabled and removed from the menu
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a reference to it is saved
		// for the spinner methods. A spinner request that arrived earlier, recorded in
		// startProgressWhenReady, starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding so updateListAdapter can restore
				// it after the new playlist arrives.
				saveListIndex();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
			{
				break;
			}
			case R.id.shuffle_mode_off:
			{
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio236996.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				String shareTitle = "";
				// While the service is active, its track title is used unless it equals the
				// no_track placeholder string, and remote items add their uri. Otherwise the
				// playlist's current item is used when there is one. An empty result falls back to
				// the station name.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							shareTitle = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareTitle.length() > 0) {
								shareTitle += " ";
							}
							shareTitle += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareTitle = buildTrackTitle(currentItem);
					}
				}
				if (shareTitle.length() == 0) {
					// Fall back on station name
					shareTitle = getString(R.string.listening_to, StationNameHelper.getStationName(Audio236996.this, stationIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch(dialogId) {
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				dialogView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * A null uri returns false, so a live stream with no uri shows empty metadata instead of
	 * starting a fetch.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch(dialogId) {
			case 2:
			{
				// Track info
				if (showingTrackInfo && dialogView != null) {
					TextView view = (TextView)dialogView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							view.setText(trackTitle);
						}
						else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					final View artistHeading = dialogView.findViewById(R.id.artist_heading);
					final View artistLine = dialogView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)dialogView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					final View albumHeading = dialogView.findViewById(R.id.album_heading);
					final View albumLine = dialogView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)dialogView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					final View yearHeading = dialogView.findViewById(R.id.year_heading);
					final View yearLine = dialogView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)dialogView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading = dialogView.findViewById(R.id.description_heading);
					final View descriptionLine = dialogView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)dialogView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout pass.
								// infoScrollY is 0 for a fresh dialog and is the saved offset
								// after recreation.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3:
			{
				// Fetching track info
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream
						if (isNewBadHtml(item.uri)) {
							Audio236996MetadataListener listener = new Audio236996MetadataListener(this, item);
							MetadataFetchTask loadTask = new MetadataFetchTask(listener);
							trackInfoTask = loadTask;
							loadTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						Audio236996TrackInfoListener listener = new Audio236996TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetLoadTask loadTask = new AssetLoadTask(listener);
							trackInfoTask = loadTask;
							try {
								String filePath = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "sounds" with uri "a.mp3" opens "sounds/a.mp3".
								String playlistFolder = playlist.folder;
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									filePath = playlistFolder + "/" + filePath;
								}
								AssetFileDescriptor fd = getAssets().openFd(filePath);
								loadTask.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e) {
								// When the asset can't be opened, the pending state is cleared and
								// a posted runnable shows the info without tags. Posting means it
								// runs after onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio236996ShowTrackInfoWithoutTags(this, item));
								}
							}
						}
						else {
							StreamLoadTask loadTask = new StreamLoadTask(listener);
							trackInfoTask = loadTask;
							loadTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					if (handler != null) {
						// With no pending item (for example if it was cleared before the dialog
						// was prepared), an error display is posted instead of a fetch.
						handler.post(new Audio236996ShowTrackInfoError(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the task and pending item at once so a cancel or save doesn't refer to a finished
	 * fetch. The posted step then removes the progress dialog, fills the fields, resets the scroll
	 * to the top and sets showingTrackInfo. That flag must be set before showDialog(2), because
	 * onPrepareDialog fills the view only when it is true.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyMetadata(Audio236996.this, item, result);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * The text is stored as well as shown so onSaveInstanceState can restore it. The title view is
	 * looked up lazily because onStop and playTrack drop the cached reference.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236996_activity_title);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio236996_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1) {
			stationIndex = StationNameHelper.getStationIndex(this);
		}
		boolean isDialogPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isDialogPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		if (!Audio236996_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio236996_track_types, R.array.Audio236996_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, accepting any age while track info is being shown
				loadPlaylist((showingTrackInfo || isDialogPending ? 0 : DateUtils.DAY_IN_MILLIS));
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id, so playlists built here and by the manager
				// carry it too.
				builder.id = "Audio236996/playlist_719570_617121_236996";
				builder = builder.fromResources(this, R.array.Audio236996_track_files, R.array.Audio236996_track_titles, R.array.Audio236996_track_descriptions, R.array.Audio236996_track_types);
				builder.source = StartReason.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updateListAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio236996_track_types, R.array.Audio236996_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio236996_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Request volume control for the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		// Record the rotation of the device
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation saved here is what onPause compares against: 0 here and 0 at pause
			// means the screen is being left, while 1 at pause means it rotated.
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
			// The audio connection binds to SoundboardService, and its callback casts the service
			// to AudioService; the cache connection binds to AudioCacheService.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio236996_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && dialogView != null) {
			View scrollView = dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio236996_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				// Stop playback unless the device rotation has changed
				WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (initialRotation == currentRotation) {
						startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
					}
				}
			}
		}
		saveListIndex();
		configurationChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves by choice, such as pressing Home. Playback stops unless a
		// configuration change is under way.
		if (audioService != null && !configurationChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null && !configurationChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, Audio236996.this, audioService.getClass()));
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch(requestCode) {
			case 1:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Result of the write settings request
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the choice, then sets the sound at once if storage access is already granted.
	 * Otherwise it either shows a rationale dialog or asks for permission directly, using the
	 * sound type as the request code so onRequestPermissionsResult can map the answer back.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(Audio236996.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to storage
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the field rather than the parameter, so the code asked for
								// is the one still pending when OK is pressed.
								ActivityCompat.requestPermissions(Audio236996.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission previously granted
			switch(requestCode) {
				case 1: setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setTrackAsSound(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Saves the choice, then asks the user to allow system-settings changes. OK opens the platform
	 * screen for this package with request code 50; Cancel, back or dismiss clears the pending
	 * choice.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Go to Settings to enable writing system settings
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ellelor.funnyringtonesbabysound"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * The same listener handles both buttons and tells them apart by whichButton. The separate
	 * cancel listener covers back-press and outside-touch dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Below API 23 no runtime grant exists for this, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a non-phone
	 * device.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telManager != null) {
			isPhone = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid row and a non-live item, and a
	 * ringtone additionally needs a phone device. Each failed check shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type, and reports back by broadcast.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this file have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * TrackMetadata.empty() is compared by reference, so only that object counts as no metadata.
	 * Real metadata puts the song title after the item title with two line breaks between them,
	 * and builds a five-line stream status block (status, current and unique listeners, peak, max,
	 * bitrate). Artist, album and year are cleared either way, which hides those sections in the
	 * dialog.
	 */
	static void applyMetadata(Audio236996 audio, AudioItem item, TrackMetadata result) {
		if (result != null && result != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			String summary = result.getSongTitle();
			if (summary.length() > 0) {
				audio.trackTitle = item.title + separator + separator + summary;
			}
			else {
				audio.trackTitle = item.title;
			}
			String shoutcast = "";
			shoutcast += result.online != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
			shoutcast += separator;
			shoutcast += audio.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			shoutcast += separator;
			shoutcast += audio.getString(R.string.metadata_peak_listeners, result.peakListeners);
			shoutcast += separator;
			shoutcast += audio.getString(R.string.metadata_max_listeners, result.maxListeners);
			shoutcast += separator;
			shoutcast += audio.getString(R.string.metadata_bitrate, result.bitrate);
			audio.trackShoutcast = shoutcast;
		}
		else {
			audio.trackTitle = item.title;
			audio.trackShoutcast = "";
		}
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackDescription = item.description;
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty. CacheStatusTask calls
	 * this from its background thread.
	 */
	static boolean isCachedFilePresent(Audio236996 activity, String uri) {
		boolean isCachedFile = false;
		if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
			File file = new File(activity.audioCacheService.getPath(uri));
			isCachedFile = file.exists();
		}
		return isCachedFile;
	}

	static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * Package-level bridges like this one let the listener and runnable classes reach private
	 * members of the activity.
	 */
	static void showTrackInfo(Audio236996 audio, AudioItem item, TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * If the service has no playlist, it simply takes the loaded one. If the service's playlist
	 * differs from the activity's (by isEqualTo) and isn't the same playlist as the loaded one (by
	 * isSameAs), nothing is handed over. Otherwise the service's current track is kept selected:
	 * first by its index, when that index still points to the playing item, and then by searching
	 * the loaded list by item and then by uri. The playback position is also copied before the
	 * hand-over.
	 */
	static void handPlaylistToService(Audio236996 audio, Playlist loadedPlaylist) {
		if (audio.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(audio.playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the loaded playlist
					int oldTrackIndex = servicePlaylist.getCurrentIndex();
					boolean isSameTrack = true;
					if (oldTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(oldTrackIndex), audio.audioService.getCurrentItem())) { isSameTrack = false; }
					if (!isSameTrack) {
						// Search for the currently playing track in the loaded playlist
						oldTrackIndex = -1;
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							int trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex != -1) {
								oldTrackIndex = trackIndex;
							}
							else {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
								if (trackIndex != -1) {
									oldTrackIndex = trackIndex;
								}
							}
						}
					}
					if (loadedPlaylist.isValidIndex(oldTrackIndex)) {
						loadedPlaylist.setCurrentIndex(oldTrackIndex);
					}
				}
				loadedPlaylist.playbackPosition = audio.audioService.getPlaybackPosition();
			}
			audio.audioService.setPlaylist(loadedPlaylist);
			audio.audioService.playerType = 1;
		}
	}

	/**
	 * Each of these helpers resets one field and returns the value it stored, so a caller can
	 * clear a field inside an expression.
	 */
	static int clearPendingRequestCode(Audio236996 audio) {
		audio.pendingRequestCode = -1;
		return -1;
	}

	static int clearPendingPosition(Audio236996 audio) {
		audio.pendingPosition = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Audio236996 audio) {
		audio.infoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio236996 audio) {
		audio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio236996 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Same lazy lookup as positionUpdater uses, so callers outside the class can set the time
	 * label before it has been found.
	 */
	static void setCurrentTimeText(Audio236996 audio, String text) {
		if (audio.currentTimeView == null) {
			audio.currentTimeView = (TextView) audio.findViewById(R.id.time_current);
		}
		if (audio.currentTimeView != null) {
			audio.currentTimeView.setText(text);
		}
	}

	static void playFirstTrack(Audio236996 audio) {
		audio.playTrack(0);
	}

	static boolean clearPendingRefresh(Audio236996 audio) {
		audio.pendingRefresh = false;
		return false;
	}

	static AudioCacheStore clearCacheLoader(Audio236996 audio) {
		audio.pendingLoader = null;
		return null;
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Service receiver for AudioService
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormat.format(position));
						}
					}
				}
				else if ("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.ellelor.funnyringtonesbabysound.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
					if (error != null) {
						setStatusText(error);
					}
				}
			}
		}
	}

	// Cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the playlist manager. LOADED and EXPANDED install its playlist with the
	 * stored repeat and shuffle modes, hand it to the service and refresh the list; only LOADED
	 * saves it again, and only EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and
	 * an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needsSync is computed before playlist is replaced, so it compares the service
				// with the playlist that was showing, not the newly loaded one.
				boolean needsSync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						needsSync = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio236996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					handPlaylistToService(Audio236996.this, playlist);
					updateListAdapter();
					savePlaylist();
					if (needsSync) {
						// Synchronize the audio service's playlist with playlist from the playlist manager
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsSync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						needsSync = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio236996_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					handPlaylistToService(Audio236996.this, playlist);
					updateListAdapter();
					if (needsSync) {
						// Synchronize the audio service's playlist with playlist from the playlist manager
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the status extra
					// is not a constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with reality: available entries whose file
	 * is gone, or for which caching is not allowed, are marked unavailable. If the audio service
	 * is known, queued items start downloading when allowed, stale PLAYING or STREAMING entries
	 * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. The loop checks
	 * isCancelled on each item so onStop's cancel ends it early, and the result says whether the
	 * list needs redrawing.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio236996 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = NetworkState.isCachingAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, rows are compared with
					// AudioItem.empty() rather than the service's item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.available) {
									if (!cachingAllowed || !isCachedFilePresent(activity, itemUrl)) {
										activity.audioCacheService.setAvailable(itemUrl, false);
										needsUpdate = true;
									}
								}
								CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								}
								else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
									// Stop items that are no longer the one playing
									if (!isCurrent || !isCurrentItem) {
										activity.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							if (isCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
										needsUpdate = true;
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
										needsUpdate = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else {
					// No media player yet
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String itemUrl = playlistItem.uri;
							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.available) {
									if (!cachingAllowed || !isCachedFilePresent(activity, itemUrl)) {
										activity.audioCacheService.setAvailable(itemUrl, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			return needsUpdate;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
			// is redrawn.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist index is set before anything else, even when nothing can play. The item is read
	 * through the adapter, and a missing item or service stops here. The service receives the
	 * playlist and a play intent with TRACK_INDEX, the cached title view is dropped, and a bind is
	 * requested if the connection is not up yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio236996.this, audioService.getClass());
			intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Seeds the manager's static current playlist with an empty playlist that carries only the id,
	 * modes and owner, then sends the resource array ids, the JSON file name and a
	 * save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio236996_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio236996/playlist_719570_617121_236996";
		builder.source = StartReason.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio236996_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236996_track_files);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236996_track_titles);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236996_track_descriptions);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236996_track_types);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236996_playlist.json");
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead. onCreate and onRestart pass one day or 0 as the age limit.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.LOAD", null, this, Audio236996_PlaylistManager.class);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236996_playlist.json");
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the intent is sent, because the
	 * save request carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.SAVE", null, this, Audio236996_PlaylistManager.class);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236996_playlist.json");
		Audio236996_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is recorded and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when no item exists, so a deferred start doesn't fire after the
	 * work has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
