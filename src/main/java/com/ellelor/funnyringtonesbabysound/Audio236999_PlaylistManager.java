package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests in sequence. Results go out as broadcasts with
 * CATEGORY_DEFAULT, and the status is stored in shared preferences so other components can read it
 * without binding.
 */
public class Audio236999_PlaylistManager extends IntentService
{
	// Playlist manager's actions
	public static final String
		ACTION_LOAD = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.CANCEL",
		// Playlist manager's broadcasts
		BROADCAST_PLAYLIST_LOADED = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.ERROR",
		// Actions' intent extras
		EXTRA_FILENAME = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING =
	"com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file shared by readStatus() and setStatus(). It holds only the "STATUS" key.
	 */
	private static final String
		PLAYLIST_MANAGER_PREFERENCES =
	"com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. That fits in int arithmetic before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean wasCancelled;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the callers of
	 * getCurrentPlaylist(). It is replaced only after a successful, uncancelled load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Retrieve the currently loaded/expanded playlist.
	 * 
	 * @return the currently loaded/expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the currently loaded/expanded playlist.
	 * 
	 * @param currentPlaylist the playlist to set as the one currently loaded/expanded
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio236999_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gets the current status of the playlist-manager.
	 * 
	 * @param parentContext the context of the parent activity
	 * @return the status of the playlist-manager as saved in the shared
	 * preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper parentContext) {
		// UNKNOWN when nothing has been stored yet. valueOf() throws IllegalArgumentException for
		// a stored name that is not a PlaylistStatus constant, so renaming constants breaks values
		// already saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref =
		parentContext.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Audio236999_PlaylistManager() {
		super("Audio236999_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * IntentService runs onHandleIntent one intent at a time on its worker thread, so a cancel
	 * queued behind a running load or expand would only arrive after it finished. Handling it
	 * here, on the main thread, lets it reach the task that is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// User sent a cancel playlist task request
			if (ACTION_CANCEL.equals(action)) {
				wasCancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			// Called when the Activity sends a request to load the playlist
			if (ACTION_LOAD.equals(action)) {
				// Set the status to loading
				setStatus(PlaylistStatus.LOADING);
				// Retrieve the intent's extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Load the playlist
				if (filename != null && !"".equals(filename)) {
					// Returns null when the file is stale, missing or unreadable. The status set
					// inside tells which case, and it is sent as EXTRA_STATUS below.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Send broadcast about the loaded playlist
					if (!wasCancelled &&
					(fileTask == null || !fileTask.isCancelled()) &&
					(expandTask == null || !expandTask.isCancelled())) {
						// Loaded successfully, and wasn't cancelled
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								loaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loaded);
							}
						}
						// Couldn't load the playlist for some reason
						else {
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoaded);
						}
					}
					// Loading was cancelled
					else {
						// The error broadcast carries CANCELLED_LOADING as its status, and
						// currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				// Invalid filename
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast about this error
					broadcastError(filename, null);
				}
			}
			// Called when the Activity sends a request to expand the playlist
			else if (ACTION_EXPAND.equals(action)) {
				// Set the status to expanding
				setStatus(PlaylistStatus.EXPANDING );
				Playlist playlist = Audio236999_PlaylistManager.getCurrentPlaylist();
				// Prepare a new playlist builder task whose job is to expand the playlist
				if (playlist != null) {
					String playlistId = playlist.id;
					// Retrieve the playlists resources ids from the intent
					int
						filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Retrieve the filename and flag for saving the playlist after expanding from the intent
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
					// Expand the playlist
					Playlist expandedPlaylist;
					// A cancel received before expanding starts skips building entirely.
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast about this error
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							// Get the list of track ids, the list of titles, the list of descriptions, and the list
							// of track types
							if (expandTask != null) {
								String[]
								fileNames = resources.getStringArray(filesResID),
								fileTitles = resources.getStringArray(titlesResID),
								fileDescriptions = resources.getStringArray(descriptionsResID),
								fileTypes = resources.getStringArray(trackTypesResID);
								expandTask.description = playlist.description;
								expandTask.language = playlist.language;
								expandTask.author = playlist.author;
								expandTask.category = playlist.category;
								expandedPlaylist = expandTask
								.addTracks(fileNames, fileTitles, fileDescriptions, fileTypes)
								.build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;
					// Expanding was cancelled
					if (expandTask != null && expandTask.isCancelled()) {
						// Checked before the success branch, so a build that ends after a cancel
						// is thrown away and currentPlaylist keeps the unexpanded playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// Expanded successfully
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast about the expanded playlist
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expanded);
						}
						// Runs after the EXPANDED broadcast. The stored status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio236999_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel any playlist and file operations that might be running at the moment if the service is
		// being destroyed
		if (status != PlaylistStatus.SAVING && fileTask != null &&
		(fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	// Loads a playlist with a filename |filename|
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// First check if the playlist file exists and if so - fetch its date
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					// Check if the playlist contained in the file is current, i.e. it was created not long
					// ago
					long ageMillis = now - fileTask.timestamp;
					// && binds tighter than ||, so maxAgeMillis <= 0 turns the age check off. A
					// timestamp in the future gives a negative age and counts as stale. With the
					// default 86,400,000 ms, a file written 90,000,000 ms ago is STALE and null is
					// returned.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					// The playlist is older than |maxAgeMillis| (stale)
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (fileTask.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e1) {
				// The playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Saves the playlist $playlist in a file called $filename
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast about this error
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader from an earlier load, so a cancel during saving flags this save
		// loader.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask != null)
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast about the saved playlist
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				// Broadcast about this error
				broadcastError(filename, null);
			}
	}

	// Sets the playlist manager's status and saves it
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// Save the status in the preferences
		SharedPreferences prefs =
		getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", s.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// value as soon as setStatus() returns. This runs on the worker thread for queued
				// actions.
				prefsEditor.commit();
			}
		}
	}

	// Broadcasts about an error that occurred during a loading/saving/expanding operation
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so every caller sets the status before calling this.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(error);
	}

	/**
	 * These helpers read the stored status, not the live field, so they work from any component
	 * holding a context.
	 */
	static boolean isExpanding(ContextWrapper parentContext) {
		return readStatus(parentContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parentContext) {
		PlaylistStatus status = readStatus(parentContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper parentContext) {
		PlaylistStatus status = readStatus(parentContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
