/*
 * Shows a list of sound tracks in a RecyclerView and drives two bound services: an audio service
 * that plays the list and a cache service that tracks downloaded copies. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service that answers with broadcasts, which replace the playlist field and pass it to the audio
 * service. Setting a ringtone runs through a chain: context menu, then the system write-settings
 * permission, then storage permission, then a ringtone service. The pending request code and
 * position carry the user's choice across those dialogs and callbacks. Track info uses a progress
 * dialog whose preparation starts a background load; its callbacks fill the trackInfo fields and
 * open the info dialog. onStart binds and registers receivers, onStop saves, unbinds and
 * unregisters, and onPause stops playback unless the screen rotation changed.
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

public class Audio236991 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstInstance = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The list shown on screen. It stays null until it is built in onCreate or delivered by a
	 * playlist manager broadcast, so every user of it checks for null first.
	 */
	private Playlist playlist;
	/**
	 * When true, the next service connection or refreshList plays track 0 and clears the flag.
	 * onCreate resets it to false.
	 */
	private boolean needsPlaylistSync;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set true and false by cacheConnection as the cache service binds and drops.
	 */
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheStore cacheLoader;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * in onPause. While it is set, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean changingConfig;
	/**
	 * -1 means the station index has not been read yet. onCreate fills it once, and the share
	 * actions use it for the fallback "listening to" message.
	 */
	int stationIndex = -1;
	private int themeColor;
	/**
	 * Together with pendingPosition, holds the ringtone action waiting on a permission. -1 means
	 * nothing is pending. Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound,
	 * matching the context menu group ids.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Overwritten from preferences in onStart before anything else in that method runs.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * One toast reused by setRepeatMode, so quick repeated taps replace the text on screen instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * -1 XOR bit 29 clears that single bit of an all-ones int, giving -1 - 536870912 = -536870913,
	 * far below any non-negative position.
	 */
	private int lastSeekPosition = -1 ^ (1 << 29);
	private int lastPosition = -1 ^ (1 << 29);

	/**
	 * serviceStarted records that a bind was issued, and serviceConnected that the connection
	 * callback has arrived. onStart binds only when both are false, and onStop unbinds when either
	 * is true.
	 */
	private boolean serviceConnected = false;
	private boolean serviceStarted = false;
	/**
	 * These permission flags gate both which context menu entries are added and whether their
	 * handlers act. All start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareButtonEnabled = true;
	private TextView timeCurrentView;
	/**
	 * Flipped by the blinker runnable on each run to alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Created with the activity, so it is tied to the activity's thread. Runnables posted to it
	 * from load callbacks therefore touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	private CacheStatusTask cacheStatusTask;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * offered. The show and hide refresh helpers check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress should show once the menu item exists. It is saved and
	 * restored with instance state so a rotation keeps the spinner going.
	 */
	private boolean progressRunning;
	private boolean refreshAvailable;
	private boolean playlistExpandable;
	private String statusText;
	/**
	 * Display rotation captured in onCreate. onPause compares against it to tell a rotation from
	 * leaving the screen.
	 */
	private int lastRotation = -1;

	/**
	 * Both buttons share one listener, which tells OK from Cancel by its "which" argument. The
	 * cancel listener covers back-press or tapping outside, which fire neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so this returns true.
	 * From API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending action first, because the answer arrives much later in onActivityResult
	 * with only request code 50 to go on. OK opens the system screen for this package, and Cancel
	 * or dismissal clears the pending state.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Package URI so the system settings screen opens on this app's own
						// write-settings toggle.
						intent.setData(Uri.parse("package:com.ellelor.funnyringtonesbabysound"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Cancelled
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. The grant is
	 * read again through canWriteSettings instead of trusting resultCode. If granted and an action
	 * is pending, the chain moves on to the storage permission with the saved code and position.
	 * Every result is also passed to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			// Write settings permission request, from intent
			if (canWriteSettings()) {
				// Now need to request storage permission, if a request was pending
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					requestStoragePermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				// No WRITE_SETTINGS permission, cancelled
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes one of three paths. If storage is already granted, it sets the sound now and clears
	 * the pending state. If the platform advises showing a rationale, it shows a dialog whose OK
	 * button asks for the permission. Otherwise it asks straight away. A request made by either of
	 * the last two paths is answered in onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time, so the code stored above
								// is the one sent with the request.
								ActivityCompat.requestPermissions(Audio236991.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								// Cancelled
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// We already have both permissions
			switch (requestCode) {
				case 1: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The grant result gives no item position, so it uses the pendingPosition stored before the
	 * request. The pending pair is cleared after every result, whether granted, denied or with a
	 * code this class does not own.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Returns true when no TelephonyManager is available. It returns false only when the phone
	 * type is PHONE_TYPE_NONE.
	 */
	private boolean hasCellRadio() {
		boolean hasRadio = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			}
		}
		return hasRadio;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is only set on a device with
	 * a cell radio. Each failed check shows a long toast. When all pass, it starts
	 * SetRingtoneService with the item, the playlist folder and the type. Its outcome comes back
	 * through SetRingtoneReceiver broadcasts.
	 */
	private void setRingtone(int itemNumber, int type) {
		boolean canSetRingtones = true;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			canSetRingtones = false;
		}
		if (canSetRingtones) {
			Playlist fileList = playlist;
			if (fileList != null) {
				AudioItem item = null;
				if (fileList.isValidIndex(itemNumber)) {
					item = fileList.getItem(itemNumber);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneType = ringtoneTypeName(type);
						String message = getString(
								R.string.unable_to_set_live_stream, ringtoneType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.AUDIO_FOLDER",
								fileList.folder);
						intent.putExtra("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneType = ringtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types. Any other value throws
	 * IllegalArgumentException, but setRingtone's callers pass only those three.
	 */
	private String ringtoneTypeName(int type) {
		String ringtoneType = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneType = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneType = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneType = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	// A callback method from PlaylistAdapter.TrackClickListener interface
	@Override
	public void onTrackClick(int position) {
		// A negative position, such as the -1 a recycler reports for a row no longer bound, is
		// ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	// A callback method from PlaylistAdapter.ContextMenuListener interface
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, int position) {
		// Each entry encodes the action in its group id (1 ringtone, 2 notification, 3 alarm, 4
		// share) and the track position in its item id. onContextItemSelected decodes both.
		// Nothing is added for an invalid position. The ringtone entry appears only on devices
		// with a cell radio.
		Playlist fileList = playlist;
		if ((fileList != null) && fileList.isValidIndex(position)) {
			AudioItem item = fileList.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				// Don't enable set ringtone on wifi-only devices, it will fail
				if (hasCellRadio()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Static and given the activity explicitly, so the background CacheStatusTask can call it. It
	 * returns false when the cache service is unbound or the spec is null or empty. Otherwise it
	 * checks whether the file exists at the path the cache service maps the spec to.
	 */
	private static boolean isCachedFile(Audio236991 activity, String fileSpec) {
		boolean cached = false;
		AudioCacheService service = activity.cacheService;
		if (service != null) {
			if ((fileSpec != null) && (fileSpec.length() > 0)) {
				String cacheFilename = service.getPath(fileSpec);
				File file = new File(cacheFilename);
				cached = file.exists();
			}
		}
		return cached;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236991_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sets the service's playlist first, so the TRACK_INDEX extra (the current index, or 0
	 * with no playlist) is resolved against this list. Pause and stop just send the service's
	 * action intents. Prev and next go through the service only when it holds this playlist.
	 * Otherwise they move the local cursor and redraw the list. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					// Set the playlist before playing
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
							"com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE",
							1);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// isCurrentPlaylistPlaying returns true only with a bound service, so audioService
				// is not null inside this branch.
				if (isCurrentPlaylistPlaying()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					Playlist fileList = playlist;
					if (fileList != null) {
						fileList.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
								Audio236991.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					Playlist fileList = playlist;
					if (fileList != null) {
						// A MANUAL advance; how it wraps or stops at the end is decided by
						// Playlist.
						fileList.advance(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
								Audio236991.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				String message;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				switch (mode) {
					case OFF: {
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(mode, message);
						break;
					}
					case ONE_TRACK: {
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, message);
						break;
					}
					case ALL_TRACKS: {
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(mode, message);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track position, and the group id selects the action. Groups 1 to 3
	 * first check write-settings, then request storage permission. 4 shares. 6 fetches track info.
	 * 11 and 12 download with and without autoplay. 13 cancels a download. 14 and 15 play. 16
	 * pauses and 17 stops, but only for the service's current item. 18 resets progress. 19 deletes
	 * the cached copy. Unhandled groups fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean processed = false;
		final int itemNumber = menuItem.getItemId();
		if (itemNumber != -1) {
			int type = menuItem.getGroupId();
			switch (type) {
				case 1: {
					processed = true;
					// TYPE_RINGTONE
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemNumber);
						}
						else {
							requestWriteSettings(1, itemNumber);
						}
					}
					break;
				}
				case 2: {
					processed = true;
					// TYPE_NOTIFICATION
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemNumber);
						}
						else {
							requestWriteSettings(2, itemNumber);
						}
					}
					break;
				}
				case 3: {
					processed = true;
					// TYPE_ALARM
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemNumber);
						}
						else {
							requestWriteSettings(3, itemNumber);
						}
					}
					break;
				}
				case 4: {
					processed = true;
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemNumber);
							if (item != null) {
								String message = describeItem(item);
								// describeItem returns an empty string for an item with no title
								// and no uri, so the station name stands in.
								if (message.length() == 0) {
									message = getString(
											R.string.listening_to, StationNameHelper.getStationName(this, stationIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					processed = true;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						if (item != null) {
							if (item.type.isLiveStream()) {
								// onPrepareDialog for the progress dialog reads pendingItem and
								// picks the metadata loader by item type.
								pendingItem = item;
								showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							}
							else {
								pendingItem = item;
								showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							}
						}
					}
					break;
				}
				case 11: {
					processed = true;
					Playlist fileList = playlist;
					if (fileList != null) {
						AudioItem item = fileList.getItem(itemNumber);
						if (item != null) {
							// Live streams and items that are not downloadable are skipped.
							// Without a bound cache service, the same request goes out as a
							// DOWNLOAD intent to AudioCacheService.
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, true);
								}
								else {
									Intent intent = new Intent(
											"com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
											"com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
									intent.putExtra(
											"com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 12: {
					processed = true;
					Playlist fileList = playlist;
					if (fileList != null) {
						AudioItem item = fileList.getItem(itemNumber);
						if (item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, false);
								}
								else {
									Intent intent = new Intent(
											"com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
											"com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
									intent.putExtra(
											"com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					processed = true;
					Playlist fileList = playlist;
					// Cancelling needs the bound service; with none bound nothing happens.
					if ((fileList != null) && (cacheService != null)) {
						AudioItem item = fileList.getItem(itemNumber);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14: {
					processed = true;
					playTrack(itemNumber);
					break;
				}
				case 15: {
					processed = true;
					// "Play Now" is same as tap-track-to-play
					playTrack(itemNumber);
					break;
				}
				case 16: {
					// Pause and stop apply only when the service holds this playlist and the
					// chosen row is its current index. Otherwise the entry is consumed with no
					// effect.
					processed = true;
					// Check that current playlist is playing and action item is the current
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemNumber)) {
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						Intent intent =
								new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					processed = true;
					// Check that current playlist is playing and action item is the current
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemNumber)) {
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						Intent intent =
								new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					processed = true;
					// The playback reset happens only for the service's current item. The cache
					// progress is set to 0 for whichever item was chosen when the cache service is
					// bound. The list is redrawn only if either happened.
					if ((audioService != null) && (playlist != null)) {
						boolean changedUi = false;
						// Check that current playlist is playing and action item is the current
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemNumber)) {
							audioService.playerType = 1;
							audioService.setAutoResume(false);
							audioService.resetPlayback();
							// Add to head of cache LRU, for removing if needed; trims cache too
							if (cacheService != null) {
								String fileSpec =
										playlist.getItemUri(itemNumber);
								cacheService.setProgress(fileSpec, 0);
							}
							changedUi = true;
						}
						else if (cacheService != null) {
							// Add to head of cache LRU, for removing if needed; trims cache too
							String fileSpec =
									playlist.getItemUri(itemNumber);
							cacheService.setProgress(fileSpec, 0);
							changedUi = true;
						}
						if (changedUi) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					processed = true;
					Playlist fileList = playlist;
					if (fileList != null) {
						AudioItem item = fileList.getItem(itemNumber);
						if (item != null) {
							if (cacheService != null) {
								// Without a bound cache service, the deletion is sent as a DELETE
								// intent carrying the item uri instead.
								cacheService.deleteItem(item.uri);
							}
							else {
								Intent intent = new Intent(
										"com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.ellelor.funnyringtonesbabysound.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				}
			}
		}
		// Only menu groups not matched above reach the superclass handler.
		if (!processed) {
			processed = super.onContextItemSelected(menuItem);
		}
		return processed;
	}
	/**
	 * Sets up the list view, then restores dialog and refresh state from the bundle. If the
	 * playlist manager is idle, an expandable list is loaded from its saved file with a one-day
	 * age limit, or 0 when track info must be refreshed. A plain list is built at once from
	 * resource arrays. If the manager is busy, nothing is shown until its broadcast arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio236991_activity_title);

		// Get playlist RecyclerView and Layout manager for re-use
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, which lets it skip layout passes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Save the index used for the default share message
		if (stationIndex == -1) {
			stationIndex = StationNameHelper.getStationIndex(this);
		}

		boolean checkPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle key is "LastBad7Html", the same key onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Restore info if any other than null
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info load that was running before recreation forces a metadata refresh
			// below, by setting maxAge to 0.
			if (pendingItem != null) {
				checkPlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown right away, while the restored text is still the
			// message from before.
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsPlaylistSync = false;

		// Load the track list unless the playlist manager is already working on it
		if (!Audio236991_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if playlist is expandable now
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio236991_track_types,
							R.array.Audio236991_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms. A saved playlist file older than this is
				// not used as is.
				long maxAge = 24 * 60 * 60 * 1000L; // One day
				if (showingTrackInfo || checkPlaylist) {
					// Refresh metadata now even if list is fresh
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same id as expandPlaylist, so both ways of building yield lists with
				// one identity.
				builder.id = "Audio236991/playlist_719570_617121_236991";
				builder = builder.fromResources(this, R.array.Audio236991_track_files,
						R.array.Audio236991_track_titles,
						R.array.Audio236991_track_descriptions,
						R.array.Audio236991_track_types);
				// Modes come from getRepeatMode and getShuffleMode, so the preferences set by
				// setRepeatMode carry over into a new list.
				builder.source = Playlist.StartReason.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// Only if this is a new activity
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this,
						R.array.Audio236991_track_types, R.array.Audio236991_track_files);
				playlistExpandable = expandable;
				refreshAvailable = expandable;
			}

			// Getting list, don't show anything until it is delivered.
			// But if we were expanding before, enable the action and show progress.
			if (Audio236991_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation becomes the baseline onPause compares with.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Scroll offset of the track info text. It is saved in the bundle and reapplied when the
	 * dialog is prepared, and showing fresh info resets it to 0.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * With stream metadata, the title becomes the item title, two line breaks and the song title
	 * (for example "Radio" and "Song" give "Radio\n\nSong"), and the stats block lists online
	 * state, listeners and bitrate. TrackMetadata.empty() is compared by identity and treated like
	 * null, keeping the item title and an empty stats block. Artist, album and year are always
	 * cleared; callers that have tag data fill them afterwards.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata loadResult) {
		if ((loadResult != null) && (loadResult != TrackMetadata.empty())) {
			String title;
			String newTrackTitle;
			String separator = System.getProperty("line.separator");
			title = loadResult.getSongTitle();
			if (title.length() > 0) {
				newTrackTitle = item.title + separator + separator + title;
			}
			else {
				newTrackTitle = item.title;
			}
			String info = "";
			if (loadResult.online != 0) {
				info = getString(R.string.metadata_status_online);
			}
			else {
				info = getString(R.string.metadata_status_offline);
			}
			String metaData = info + separator +
					getString(R.string.metadata_current_listeners, loadResult.currentListeners,
							loadResult.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator +
					getString(R.string.metadata_bitrate, loadResult.bitrate);
			trackInfoTitle = newTrackTitle;
			trackInfoShoutcast = metaData;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Clears the pending task and item first, so the progress dialog's cancel listener has nothing
	 * left to cancel. The dialog swap is posted to the handler so it runs on the activity's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata loadResult) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					applyTrackInfo(item, loadResult);
					// When you show is when you scroll to the top
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	/**
	 * The mode is written in three places: to the service (if bound), to the local playlist (which
	 * the service may not be playing), and to preferences under REPEAT_MODE, where getRepeatMode
	 * reads it back. commit writes synchronously. A null or empty message, as the options menu
	 * passes, changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Let the service update its playlist field itself
		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// It is possible that the service is not playing this playlist -- set field here too
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Save the mode in prefs for when this list becomes current
		SharedPreferences preferences =
				this.getSharedPreferences(
						"com.ellelor.funnyringtonesbabysound.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Notify user
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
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
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
	 * The progress dialog's cancel stops any running load and removes the dialog so it is rebuilt
	 * fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog normalDialog = new ProgressDialog(this);
				dialog = normalDialog;
				normalDialog.setMessage(getString(R.string.getting_track_info));
				normalDialog.setIndeterminate(true);
				normalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

	/**
	 * True while the info dialog is open. It is saved in the bundle and makes onCreate refresh
	 * metadata when restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is loading. It is parcelled into the bundle so a recreated activity can
	 * resume the load.
	 */
	AudioItem pendingItem;
	/**
	 * isUnseenHtml skips the live-stream metadata fetch for a uri equal to this value. It is
	 * volatile because load callbacks may read it from another thread.
	 */
	volatile String lastBadHtml;
	TrackInfoTask pendingTask;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
	 * onPrepareDialog. Other ids go to the superclass.
	 */
	private final int TRACK_INFO_DIALOG_ID = 2;
	private final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Inflates the soundboard options menu from XML.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// We must force show as action, otherwise XML settings are in
		// effect and may not show it if there is no room
		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Will be enabled (show progress) if refresh in progress
			if (progressRunning) {
				showRefreshAction();
			}
		}
		else {
			// Disable
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass is given the inflater and menu to finish building.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Playback is stopped only when leaving for good: changingConfig is false during a normal exit
	 * and true across a rotation. The stop is sent as a service intent, and any running track info
	 * task is cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop playing if still playing and leaving for good -- call startService, NOT unbind
		if ((audioService != null) && !changingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * The share text comes from the service's current track and its uri (if remote) when the
	 * service is active. Otherwise it uses a description of the local current item. If both are
	 * empty, it uses the station name. Refresh saves the scroll index and starts an expansion. The
	 * shuffle entries are left unprocessed, so they fall to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean processed = false;
		int itemId = menuItem.getItemId();
		if (itemId == R.id.share) {
			processed = true;
			String message = "";
			if ((audioService != null) && audioService.isActive()) {
				String trackTitle = audioService.getTrackTitle();
				if ((trackTitle != null)
						&& (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + item.uri;
					}
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				message = describeItem(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(
						R.string.listening_to, StationNameHelper.getStationName(this, stationIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(intent);
		}
		else if (itemId == R.id.stop) {
			processed = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (itemId == R.id.refresh) {
			processed = true;
			saveListIndex();
			expandPlaylist();
		}
		else if (itemId == R.id.shuffle_mode_on) {
			// Shuffle mode is not changed from this menu
		}
		else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle mode is not changed from this menu
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		}
		else if (itemId == R.id.goto_current_track) {
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		return processed || super.onOptionsItemSelected(menuItem);
	}
	/**
	 * While playing, sends stop only if the display rotation equals the one seen in onCreate. For
	 * example, 0 at creation and 1 at pause means a rotation, so the new instance keeps the sound
	 * going. The scroll index is saved on every pause, and changingConfig is reset for the next
	 * cycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {
				// Stop playing when leaving, unless the screen was rotated -- call startService, NOT unbind
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int rotation = display.getRotation();
					if (lastRotation == rotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		saveListIndex();
		changingConfig = false;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream stats, description) shows its
	 * heading, divider and text only when its value is non-empty, and hides all three otherwise.
	 * For the progress dialog, preparing it starts the load for pendingItem. A missing pendingItem
	 * removes the dialog and reports that no info could be fetched.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView label = (TextView)
								trackInfoView.findViewById(R.id.title_text);
						if (label != null) {
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								label.setText(trackInfoTitle);
							}
							else {
								label.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)
								trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
						}
						else {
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
						TextView albumText = (TextView)
								trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
						}
						else {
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
						TextView yearText = (TextView)
								trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
						}
						else {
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
						final View shoutcastHeading =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastText = (TextView)
								trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
						}
						else {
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
						View descriptionHeading =
								trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine =
								trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionText = (TextView)
								trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// Restore the scroll position
								final ScrollView scrollview =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									// Posted so the scroll runs after the text has been laid out.
									// Scrolling earlier would be limited by the old content
									// height.
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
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
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get their metadata from the stream uri, unless that uri equals
					// lastBadHtml. In that case the info dialog opens straight away with the
					// item's own fields.
					if (item.type.isLiveStream()) {
						if (isUnseenHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
								public void onMetadataLoaded(TrackMetadata loadResult) {
									showTrackInfo(item, loadResult);
								}
								public void onMetadataError(String html, int code) {
									pendingTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												// On failure the dialog still opens, built from the
												// item alone by passing null metadata, and the
												// status line names the uri that failed.
												removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID); applyTrackInfo(item, null); trackInfoScrollY = 0; showingTrackInfo = true; showDialog(TRACK_INFO_DIALOG_ID);
												setStatusText(
														getString(
																R.string.unable_to_download_metadata,
																item.uri));
											}
										});
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							// We already know the HTML metadata is not really metadata
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo info) {
								// Fills the item fields first, then overlays artist, album and
								// year from the loaded tags when there are any.
								pendingTask = null; pendingItem = null; removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID); applyTrackInfo(item, null);
								if (info != null) { trackInfoArtist = info.artist; trackInfoAlbum = info.album; trackInfoYear = info.year; }
								trackInfoScrollY = 0; showingTrackInfo = true; showDialog(TRACK_INFO_DIALOG_ID);
							}
							public void onLoadTaskFailed() {
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID); applyTrackInfo(item, null); trackInfoScrollY = 0; showingTrackInfo = true; showDialog(TRACK_INFO_DIALOG_ID);
											setStatusText(
													getString(
															R.string.unable_to_download_metadata,
															item.uri));
										}
									});
								}
							}
						};
						// Bundled assets are read through a file descriptor. Other items are read
						// from their uri by StreamLoadTask.
						if (item.isAsset()) {
							AssetLoadTask task = new AssetLoadTask(listener);
							pendingTask = task;
							try {
								String filename = item.uri;
								String assetFolderName = playlist.folder;
								String fileSpec;
								if ((assetFolderName != null)
										&& !"".equals(assetFolderName)) {
									// Builds the asset path from the playlist folder and the item
									// uri. For example "sounds" and "a.mp3" give "sounds/a.mp3". A
									// null or empty folder uses the uri alone.
									fileSpec = assetFolderName + "/" + filename;
								}
								else {
									fileSpec = filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileSpec);
								task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID); applyTrackInfo(item, null); trackInfoScrollY = 0; showingTrackInfo = true; showDialog(TRACK_INFO_DIALOG_ID);
											setStatusText(
													getString(
															R.string.unable_to_download_metadata,
															item.uri));
										}
									});
								}
							}
						}
						else {
							StreamLoadTask task = new StreamLoadTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
								setStatusText(getString(R.string.unable_to_get_track_info));
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the repeat submenu entry for the current mode. ONE_TRACK and ALL_TRACKS have their
	 * own entries, and every other mode falls back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off; // Default value if nothing checked
				switch (mode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable lists are reloaded here. An EXPANDED status re-runs the expansion, and a
	 * SAVED status loads the file with a one-day limit. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio236991_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L; // One day
				startPlaylistLoad(maxAge);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a configuration change, so onDestroy and onUserLeaveHint
		// leave playback running.
		changingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match the ones read in onCreate. The scroll offset is read from the
	 * live view only while the info dialog is showing; otherwise the old key is simply absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save scroll position (but only if necessary)
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, then binds the audio and cache services once per start cycle. It
	 * registers receivers for playback, ringtone and playlist manager broadcasts, creating each
	 * only if onStop has cleared the previous one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// We may have have connected to the service before our activity is stopped; if so,
		// don't reconnect
		if (!serviceConnected && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START",
					null, this, SoundboardService.class);
			intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// BIND_AUTO_CREATE creates the service if needed; the connection callbacks below fill
			// audioService and cacheService.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding it. Then it
	 * cancels the cache status task, unbinds both services, and unregisters all three receivers.
	 * Cached view references are dropped so they are looked up again after the next start, and the
	 * refresh spinner is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save the playlist unless the playlist manager is still running
			boolean serviceAlive = Audio236991_PlaylistManager.isSavingOrExpanding(this);
			if (!serviceAlive) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceConnected || serviceStarted) {
			// Both services are unbound together because onStart binds them together under the
			// same guard.
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceConnected = false;
			serviceStarted = false;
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

		trackTitleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int primary) {
		// -1 means no swatch colour was found, and the previous theme colour is kept.
		if (background != -1) {
			themeColor = background;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Stop playing if still playing and leaving for good -- call startService, NOT unbind
		if ((audioService != null) && !changingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Both callers set the playlist field to newPlaylist first, so "playlist" here is the new
	 * list. If the service plays an unrelated list, it is left alone. Otherwise the new list gets
	 * the service's current index, or the current item's index if that moved, plus the service's
	 * playback position. The new list then replaces the service's.
	 */
	private void syncPlaylist(final Playlist newPlaylist) {
		if (audioService != null) {
			if (newPlaylist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null) {
					Playlist.ensureLoaded();
					if (!activePlaylist.isEqualTo(playlist)) {
						// New playlist is different than original; is it superset?
						if (!activePlaylist.isSameAs(newPlaylist)) {
							return;
						}
						// Is it same position?
						int position = activePlaylist.getCurrentIndex();
						// For example, if the service's list says index 3 but its current item now
						// sits at 5 in the new list, indexOf gives 5. An index that is still not
						// found stays -1 and is not applied.
						if ((position == -1) ||
								!AudioItem.isSameTrack(activePlaylist.getItem(position),
										audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								position = newPlaylist.indexOf(item);
								if (position == -1) {
									position = newPlaylist.indexOfUri(item.uri);
								}
							}
							else {
								position = -1;
							}
						}
						if (newPlaylist.isValidIndex(position)) {
							newPlaylist.setCurrentIndex(position);
						}
					}
					newPlaylist.playbackPosition = audioService.getPlaybackPosition();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 1;
			}
		}
	}

	/**
	 * The text is stored even when the view is absent, so it survives in the bundle. The view
	 * lookup is cached, and onStop and playTrack clear the cache.
	 */
	private void setStatusText(String message) {
		TextView textView = null;
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
			textView = trackTitleView;
		}
		else {
			textView = trackTitleView;
		}
		if (textView != null) {
			textView.setText(message);
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the delivered list, reapply the stored repeat and shuffle
	 * modes, sync the service and redraw. LOADED also saves the list, and EXPANDED also hides the
	 * spinner. NOT_LOADED falls back to expanding from resources. ERROR hides the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					// Decided before the field is replaced, since isSameAs compares with the old
					// list. A service with no playlist counts as free to take this one.
					isPlaying = ((activePlaylist == null) || activePlaylist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist fileList = Audio236991_PlaylistManager.getLoadedPlaylist();
				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					// isPlaying can only be true when audioService was non-null above, so this
					// call has a service to use.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as playlist loaded, except the playlist is not saved again
				boolean isPlaying = false;
				if (audioService != null) {
					Playlist activePlaylist = audioService.getPlaylist();
					isPlaying = ((activePlaylist == null) || activePlaylist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist fileList = Audio236991_PlaylistManager.getLoadedPlaylist();
				if (fileList != null) {
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
			}
			else if ("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// This receiver handles responses from the set-ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ellelor.funnyringtonesbabysound.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * A titled item becomes its title plus a bracketed list of album, artist and year. For example
	 * "Laugh" with album "Baby" and artist "Kid" gives "Laugh (Baby, Kid)". A remote item also
	 * gets its uri. An untitled item falls back to its uri alone, with no brackets. The result is
	 * wrapped in the "listening to" string unless it is empty. An empty result is returned as is,
	 * so callers can substitute the station name.
	 */
	private String describeItem(AudioItem item) {
		String value = "";
		if (item != null) {
			value = item.title;
			if ((value == null) || (value.length() == 0)) {
				value = item.uri;
				if ((value != null) && (value.length() > 0)) {
					value = item.uri;
				}
				else {
					value = "";
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				if (album != null) {
					if (album.length() > 0) {
						hasAlbum = true;
					}
				}
				boolean hasArtist = false;
				if (artist != null) {
					if (artist.length() > 0) {
						hasArtist = true;
					}
				}
				boolean hasYear = false;
				if (year != null) {
					if (year.length() > 0) {
						hasYear = true;
					}
				}
				if (hasAlbum || hasArtist || hasYear) {
					value += " (";
					if (hasAlbum) {
						value += album;
						if (hasArtist) {
							value += ", " + artist;
						}
						if (hasYear) {
							value += ", " + year;
						}
					}
					else if (hasArtist) {
						value += artist;
						if (hasYear) {
							value += ", " + year;
						}
					}
					else if (hasYear) {
						value += year;
					}
					value += ")";
				}
				if (item.isRemote()) {
					if (value.length() > 0) {
						value = value + " ";
					}
					value = value + item.uri;
				}
			}
		}
		return (value.length() == 0) ? value : getString(R.string.listening_to, value);
	}

	// This receiver handles broadcasts from the audio service while this playlist is the one playing
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED".equals(action)) {
				// Force update of adapter, status could have changed for current track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ellelor.funnyringtonesbabysound.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update position
					int pos = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrentText(timeFormatOf(pos));
				}
			}
			else if ("com.ellelor.funnyringtonesbabysound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ellelor.funnyringtonesbabysound.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ellelor.funnyringtonesbabysound.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// This receiver is for updates from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * The binder exposes the service through serviceRef. If the service already has a non-empty
	 * list that isSameAs this one, the activity adopts the service's instance so its current index
	 * and state match. A null or empty service list is replaced with this one. A different
	 * non-empty list is left playing.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			audioService =
					(AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;

			// The playlist may still be null here if the manager broadcast has not arrived; the
			// receiver then syncs the service itself.
			if ((playlist != null) && (audioService != null)) {
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
					// Is the current playlist this one, or superset?
					if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(activePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoResume(false);
				}
				if (needsPlaylistSync) {
					playTrack(0);
					needsPlaylistSync = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Loads the cache index stored under CACHE_FILENAME as soon as the service is bound.
			cacheService.requestCache(CACHE_FILENAME);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	private static final String CACHE_FILENAME = "Audio236991_cache.dat";
	/**
	 * Each run flips the current-time label between visible and invisible and then toggles
	 * blinkOn.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private void setTimeCurrentText(String text) {
		TextView textView = null;
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
			textView = timeCurrentView;
		}
		else {
			textView = timeCurrentView;
		}
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * Polls the service once a second through seekBar.postDelayed while it plays. A position of -1
	 * shows 0:00. It stops rescheduling once playback stops or the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrentText(timeFormatOf(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads REPEAT_MODE from the same preferences setRepeatMode writes, defaulting to OFF. A
	 * stored name not in RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences =
				this.getSharedPreferences(
						"com.ellelor.funnyringtonesbabysound.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			String value = preferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The local is set to SEQUENTIAL before the null check, so this returns SEQUENTIAL in
		// every case.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks the manager to read the list from its JSON file if the file is younger than the given
	 * age. The answer comes back as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		Intent intent =
				new Intent("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.action.LOAD",
						null, this, Audio236991_PlaylistManager.class);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
				"Audio236991_playlist.json");
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Creates the adapter on first call, with this activity as context and as both listeners, and
	 * on later calls only swaps its playlist. It restores the scroll position saved by
	 * saveListIndex. When a sync is pending, it starts track 0 if the service is stopped, or
	 * paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio236991.this,
						Audio236991.this, Audio236991.this, playlist,
						R.layout.audio_list_row_audio236991));
			}
			else {
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsPlaylistSync && (playlist != null) && (audioService != null)) {
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!alreadyPlaying)) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * True whenever a bound service holds a playlist isSameAs this one, even if that playback is
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// Check that current playlist is playing (or this)
		boolean playing = false;
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(activePlaylist)) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Before that, it sets
	 * progressRunning so onCreateOptionsMenu can show it later.
	 */
	private void showRefreshAction() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
			progressRunning = false;
		}
		else {
			// Initialization is not completed, don't show progress action
			progressRunning = true;
		}
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Seeds the manager with an empty list that carries this list's id, modes and owner. It passes
	 * the resource array ids and the file name, and asks for the result to be saved. The EXPANDED
	 * broadcast delivers the filled list, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio236991_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio236991/playlist_719570_617121_236991";
		builder.source = Playlist.StartReason.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio236991_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio236991_track_files);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio236991_track_titles);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio236991_track_descriptions);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio236991_track_types);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
				"Audio236991_playlist.json");
		// After expanding the playlist, save it so it persists
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Saves the first fully visible row, or 0 when none is (for example an empty list gives -1,
	 * stored as 0). It goes into this activity's private preferences under listIndex, which
	 * refreshList reads.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences= this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Places the current playlist in the manager's shared slot before starting SAVE, so the
	 * service writes this list to the JSON file. The PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent(
						"com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.action.SAVE",
						null, this,
						Audio236991_PlaylistManager.class);
		intent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", "Audio236991_playlist.json");
		Audio236991_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the local cursor even when nothing can play. Playback starts only when the adapter has
	 * an item at the index and a service object exists. The cached title view is dropped so it is
	 * looked up again. If the connection was lost, the play intent is also used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter itemProvider = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (itemProvider != null) {
			item = (AudioItem) itemProvider.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceConnected) {
				// The service was started but is not connected yet -- bind to it
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state, on a background thread. It returns a Boolean that says whether anything changed, and
	 * onPostExecute redraws the list when it did. The activity field must be set before execute;
	 * every pass dereferences it.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio236991 activity;
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean autoCacheEnabled = NetworkState.isCachingAllowed();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean matchedList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Against AudioItem.empty(), no track counts as the service's current one, so
					// a list the service is not playing never keeps a playing state.
					AudioItem currentItem = matchedList
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem currentTrack = activity.playlist.getItem(i);
						if (currentTrack != null) {
							String fileSpec = currentTrack.uri;
							boolean itemIsServiceCurrent = currentTrack.isSameAs(currentItem);
							if (activity.cacheService.hasItem(fileSpec)) {
								CacheItem cachedItem = activity.cacheService.getItem(fileSpec);
								// Marked as cached, but caching is off or the file is gone: clear the flag
								if (cachedItem.available
										&& !(autoCacheEnabled && isCachedFile(activity, fileSpec))) {
									activity.cacheService.setAvailable(fileSpec, false);
									changed = true;
								}
								CacheItem.CacheState state = cachedItem.state;
								// Queued records start downloading once downloads are allowed,
								// without autoplay. Live streams and non-downloadable items are
								// skipped.
								if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (currentTrack.isDownloadable() && !currentTrack.type.isLiveStream()) {
										activity.cacheService.download(currentTrack.uri, false, false); // don't autoplay
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!matchedList || !itemIsServiceCurrent)) {
									// This item is no longer the one the service plays
									activity.cacheService.setStatus(fileSpec, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused. A stopped service leaves its
							// record unchanged.
							if (matchedList && itemIsServiceCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fileSpec, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(fileSpec, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileSpec, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Service isn't connected, only fix up the cached flags
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem currentTrack = activity.playlist.getItem(i);
						if (currentTrack != null) {
							String fileSpec = currentTrack.uri;
							if (activity.cacheService.hasItem(fileSpec)
									&& activity.cacheService.getItem(fileSpec).available
									&& !(autoCacheEnabled && isCachedFile(activity, fileSpec))) {
								activity.cacheService.setAvailable(fileSpec, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return changed;
		}
		@Override
		protected void onPostExecute(Object object) {
			Boolean changedObject = (Boolean)object;
			// A cancelled task or an unchanged result skips the redraw.
			if (!isCancelled() && changedObject.booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	private static String timeFormatOf(int msecs) {
		return TimeFormat.format(msecs);
	}

	/**
	 * A null uri returns false, sending onPrepareDialog down the empty-metadata path. Any uri
	 * other than lastBadHtml counts as unseen.
	 */
	private boolean isUnseenHtml(String uri) {
		boolean unseen = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				unseen = true;
			}
		}
		return unseen;
	}
}
