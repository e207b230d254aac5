package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ellelor.funnyringtonesbabysound.Playlist.PlaylistBuilder;
import com.ellelor.funnyringtonesbabysound.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* Service that loads, expands and saves the current playlist in the background.
*/

public class Audio236994_PlaylistManager extends IntentService {

	/**
	 * Written only through setStatus, which also stores it in shared preferences. onDestroy reads
	 * it on the main thread while onHandleIntent writes it on the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistBuilder expandTask;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with getPlaylist and
	 * setPlaylist callers. EXPAND works from it and SAVE writes it out.
	 */
	private static Playlist currentPlaylist; 
	
	/** Constructor */
	public Audio236994_PlaylistManager() {
		super("Audio236994_PlaylistManager");
	}
	
	
	/**
	* Static methods
	*/
	/** Returns the current playlist */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	* Override the following to provide lifecycle management
	*/
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	* Clean up any resources.
	* Cancel the loading tasks.
	*/
	@Override
	public void onDestroy() {
		
		// Except when saving, stop the file task
		if (status != PlaylistStatus.SAVING) {
			
			// When SAVING, the loader is left running so a save that is under way can still finish
			// after the service is destroyed.
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Stop any expanding task
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/**
	* (non-Javadoc)
	* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Get the action from the intent
		if (intent != null) {
			String action = intent.getAction();

			/**
			* LOAD -- load the contents of the specified playlist
			*/
			if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved list older than one day (86,400,000 ms) is treated as
				// stale.
				long maxAgeMillis = intent.getLongExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// With a null filename no FILENAME extra is sent; an empty one is sent as "".
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the playlist
				Playlist newList = loadPlaylist(filename, maxAgeMillis);

				// This check runs after loading, so a cancel that arrives mid-load discards even a
				// list that loaded fine, and currentPlaylist stays unchanged.
				if (cancelled || (fileTask != null && fileTask.isCancelled())
					|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Complete the broadcast intent
				if (newList != null) {
						Intent onloadIntent = new Intent();
						onloadIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_LOADED");
						onloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before the broadcast so receivers that call getPlaylist see the
						// new list.
						currentPlaylist = newList;
						onloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
												
						// Send the broadcast
						sendBroadcast(onloadIntent);
				} else {
					Intent onloadIntent = new Intent();
					onloadIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					onloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or
					// ERROR_LOADING.
					onloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name());
					onloadIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
					// Send the broadcast
					sendBroadcast(onloadIntent);
				}
			}
			
			/**
			* EXPAND -- Expand the current playlist by adding data from resource files
			*/
			else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Make a local playlist, based on any existing one

				Playlist oldList = currentPlaylist;
				Playlist newList = null;
				String id = null;

				if (oldList != null) {
					id = oldList.id;
				} else {
					// EXPAND needs a playlist already present, either from LOAD or from
					// setPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get the resourceId data from the intent

				int filesResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID", 0x0);
				// All four ids must name string-array resources. The default 0 names none, and
				// getStringArray throws Resources.NotFoundException for it.
				int titlesResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID", 0x0);
				int descriptionsResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
				int trackTypesResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);

				// Get the save filename from the intent.

				String saveAs = "";
				boolean saveAfterExpanding = false;
				saveAs = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
				// A missing filename is null, not "", so the save flag is still read. savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(saveAs)) {
					saveAfterExpanding = intent.getBooleanExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// Cancelled prior to starting to expand the playlist?

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldList.id);
					return;
				}

				else {

					// Get the resources

					Resources resources = null;

					if (oldList != null) {
						resources = getResources();
					}

					if (resources != null) {

						expandTask = new PlaylistBuilder(oldList.id, oldList.title);

						if (expandTask != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carry over some values from the old list to the new one

							expandTask.description = oldList.description;
							expandTask.language = oldList.language;
							expandTask.author = oldList.author;
							expandTask.category = oldList.category;

							// Add the resource file content to the old list to
							// create the new list

							newList = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				} // if (cancelled)

				// Complete the broadcast intent

				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}

				else if (newList != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (newList != null) {

						Intent onexpandIntent = new Intent();
						onexpandIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						onexpandIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, for the same reason as in LOAD.
						currentPlaylist = newList;
						onexpandIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID", newList.id);

						// Send the broadcast
						sendBroadcast(onexpandIntent);
					}
					// Save the playlist
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED and then
						// PLAYLIST_SAVED or ERROR.
						savePlaylist(newList, saveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}

			/**
			* SAVE -- Save the current playlist to a file. Since this might take some
			* time to complete, do it in a background thread.
			*/
			else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			/**
			* CANCEL -- Handled in onStartCommand.
			*/
			else if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	* onStartCommand
	*
	* (non-Javadoc)
	* @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if (intent != null) {
	 		String action = intent.getAction();
			if ("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so CANCEL
				// takes effect while the worker is still busy with an earlier intent. The worker
				// checks this volatile flag afterwards.
				cancelled = true;
				// Cancel any file task
				if (fileTask != null) {
					fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel any expanding task
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		
		// The super call still queues CANCEL for onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	* Try and load the list from a file
	* @param filename
	* @param maxAge maximum age (in milliseconds)
	* @return the loaded list, or null if it could not be loaded or is too old
	*/
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist newList = null;
		fileTask = new PlaylistLoader();

		if (fileTask != null) {

			// Load the data into a new list

			try {
				// Taken before load so the time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				
				fileTask.load(this, filename);

				if (fileTask.isCancelled() || fileTask.isFailed()) {
					newList = null;
					// On cancellation the status stays LOADING here. The caller sees isCancelled
					// and sets CANCELLED_LOADING.
					if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Is the loaded list fresh enough?
					long age = ((now - fileTask.timestamp));
					// A maxAge of zero or less turns the freshness check off. A timestamp in the
					// future gives a negative age and also counts as stale. Example: maxAge
					// 86,400,000 and a file saved 25 hours earlier gives age 90,000,000, so the
					// status is STALE and null is returned.
					if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newList = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This must stay before the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newList;
	}
	
	/**
	* Save the playlist to the given file and broadcast the result.
	* @param playlist
	* @param filename
	*/
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new PlaylistLoader(playlist);

			if (fileTask != null) {

				// Save the current list to the specified file

				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent onsaveIntent = new Intent();
					onsaveIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.PLAYLIST_SAVED");
					onsaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					onsaveIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
					// Send the broadcast
					sendBroadcast(onsaveIntent);
					// Returning here skips the error broadcast. An IOException falls through to
					// it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	* Update the shared preferences with the current status.
	* @param status
	*/
	private void setStatus(PlaylistStatus status) {
	
		// The field is updated first so broadcastError reports the new status. commit writes
		// synchronously, so getStatus in other components sees it at once.
		this.status = status;

		SharedPreferences settings = getSharedPreferences("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString("STATUS", status.name());
				prefs.commit();
			}
		}
	}
	
	/**
	* Broadcast an error with the current status.
	* @param filename
	* @param playlistId
	*/
	private void broadcastError(String filename, String playlistId) {
	
		Intent onerrorIntent = new Intent();
		onerrorIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager.broadcast.ERROR");
		onerrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		onerrorIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			onerrorIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			onerrorIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Send the broadcast
		sendBroadcast(onerrorIntent);
	}

	
	/**
	* Static methods
	*/
	
	/**
	* @param context
	* @return whether the stored status is EXPANDING
	*/
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	* @param context
	* @return whether the stored status is LOADING or EXPANDING
	*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	* @param context
	* @return whether the stored status is SAVING or EXPANDING
	*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	* @param list
	*/
	static void setPlaylist(Playlist list) {
		
		currentPlaylist = list;
	}
	
	/**
	* Read the status stored in the shared preferences.
	* @param context
	* @return the stored status, or UNKNOWN if none is stored
	*/
	static PlaylistStatus getStatus(ContextWrapper context) {
	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.ellelor.funnyringtonesbabysound.Audio236994.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {

			// Only names written by setStatus are stored, so valueOf always gets a valid constant
			// name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

}
