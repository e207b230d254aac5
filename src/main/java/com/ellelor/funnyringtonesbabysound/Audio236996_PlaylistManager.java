/*
 * Runs playlist work for the app as an IntentService. LOAD reads a saved playlist file and keeps
 * it only if it is fresh enough. EXPAND rebuilds the in-memory playlist with tracks taken from
 * string-array resources and may then save it, and SAVE writes the in-memory playlist to a file.
 * Intents are handled one at a time on the worker thread, while CANCEL is caught earlier in
 * onStartCommand on the main thread. The resulting playlist lives in a static field shared with
 * callers in the process, each status change is written to shared preferences for getStatus and
 * the is* helpers, and outcomes go out as broadcasts carrying the file name, playlist id or status
 * name.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its handler thread
 * and reports the results through broadcasts.
 */
public class Audio236996_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Loader of the latest load or save, kept in a field so onDestroy and a CANCEL can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status set on this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio236996_PlaylistManager ()
	{
		super ("Audio236996_PlaylistManager");
	}

	/**
	 * Retrieve current playlist in memory
	 * @return Playlist object
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * This method is invoked on a separate thread (as it's an IntentService).
	 * @param filename of playlist
	 */
	private Playlist loadPlaylist (String filename, long maxPlaylistAgeMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader ();
		if(store != null)
		{
			try
			{
				// Sampled before reading, so the age is measured from when the load started.
				long currentTimeMillis = System.currentTimeMillis ();
				store.load (this, filename);
				if(store.isCancelled () || store.isFailed ())
				{
					// nothing usable was read; leave the playlist unset
					if(store.isFailed ()) setStatus (PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Age of the stored playlist; negative if its timestamp is later than now.
					long timeagoMillis = currentTimeMillis - store.timestamp;
					// The playlist is accepted when no limit is set (max age 0 or less) or its age
					// lies between 0 and the limit. With the default one day (86,400,000 ms), a
					// file saved two hours ago (7,200,000 ms) is FRESH, one saved 30 hours ago is
					// STALE, and a future timestamp gives a negative age and is STALE too.
					if(maxPlaylistAgeMillis <= 0 || !(timeagoMillis < 0 || timeagoMillis > maxPlaylistAgeMillis))
					{
						playlist = store.toPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
					else
					{
						// A stale file yields null, so onHandleIntent broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus (PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) { setStatus (PlaylistStatus.NOT_FOUND); }
			catch(IOException e)
			{
				// Any other read error becomes ERROR_LOADING and the method returns null.
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieve current status code for playlist manager
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// Reads the status persisted by setStatus, possibly from an earlier run of the service;
		// UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			if(sharedPrefs.contains ("STATUS"))
			{
				// valueOf throws IllegalArgumentException for a name that is not a constant;
				// setStatus, the only writer here, stores status.name().
				status = PlaylistStatus.valueOf (sharedPrefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
			}
		}
		return status;
	}

	/**
	 * Set playlist in memory
	 * @param playlist to set
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * This method is invoked on a separate thread (as it's an IntentService).
	 * @param playlist to save and filename to use
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty file name becomes ERROR_SAVING with an error
		// broadcast, as when SAVE runs before any LOAD or EXPAND has set the current playlist.
		if(playlist == null || filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else
		{
			setStatus (PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy leaves it alone while the
			// status is SAVING.
			store = new Playlist.PlaylistLoader (playlist);
			if(store != null)
			{
				try
				{
					store.save (this, filename);
					// PLAYLIST_SAVED is sent only after save returns without an IOException.
					setStatus (PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent ();
					{
						broadcastIntent.setAction ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast (broadcastIntent);
					}
				}
				catch(IOException e)
				{
					e.printStackTrace ();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (filename, null);
				}
			}
		}
	}

	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so getStatus callers see the new status before any
		// broadcast that follows.
		SharedPreferences sharedPrefs = getSharedPreferences ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit ();
			if(sharedPrefEditor != null)
			{
				sharedPrefEditor.putString ("STATUS", status.name ());
				sharedPrefEditor.commit ();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name as the reason, so callers must call setStatus
	 * first; file name and playlist id are added only when non-null.
	 */
	private void broadcastError (String path, String playlistId)
	{

		Intent broadcastIntent = new Intent ();
		{
			broadcastIntent.setAction ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name ());
			if(null != path)
			{
				broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", path);
			}
			if(null != playlistId)
			{
				broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			this.sendBroadcast (broadcastIntent);
		}
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		// EXPANDING counts as loading here, and in isSaving also as saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}

	@Override
	public void onDestroy ()
	{
		// A loader is marked cancelled only when the status is not SAVING, so a running save is
		// left to finish; a pending or running builder is cancelled in every case.
		if(status != PlaylistStatus.SAVING)
		{
			if(null != store && (store.isPending () || store.isRunning ()))
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(null != expander)
		{
			if(expander.isPending () || expander.isRunning ())
			{
				expander.cancel ();
			}
		}
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction ();
			if("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.LOAD".equals (action))
			{
				// Persisted before the file is read so pollers see LOADING during the load.
				setStatus (PlaylistStatus.LOADING);
				final String path = intent.getStringExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
				// When the intent carries no max age the limit is one day; 0 or less accepts any
				// age.
				final long maxPlaylistAgeMillis = intent.getLongExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(null != path && !"".equals (path))
				{
					Playlist result = loadPlaylist (path, maxPlaylistAgeMillis);
					// Checked after the load returns, so a playlist read despite a CANCEL is
					// discarded and CANCELLED_LOADING is broadcast instead.
					if(cancelled || (null != store && store.isCancelled ()) || (null != expander && expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (path, null);
					}
					else if(null != result)
					{
						if(null != result)
						{
							Intent broadcastIntent = new Intent ();
							{
								broadcastIntent.setAction ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers can fetch the playlist with
								// getCurrentPlaylist.
								setCurrentPlaylist (result);
								broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", path);
								this.sendBroadcast (broadcastIntent);
							}
						}
					}
					else
					{
						// The STATUS extra carries the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent ();
						{
							broadcastIntent.setAction ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name ());
							broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", path);
							this.sendBroadcast (broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty file name is an error without any attempt to read.
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (path, null);
				}
			}
			else if("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.EXPAND".equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist already in memory, so a LOAD or earlier EXPAND must
				// have set it; otherwise ERROR_EXPANDING is broadcast with no id.
				final Playlist current = getCurrentPlaylist ();
				if(current != null)
				{
					final String playlistId = current.id;
					// Each of the four ids must name a string-array resource, as getStringArray is
					// called on all of them; the default 0 names no resource.
					final int filesId = intent.getIntExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
					// Saves afterwards only when the caller asks for it and the file name is not
					// empty.
					boolean shouldSave = !("".equals (path)) && intent.getBooleanExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist result = null;
					if(cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, current.id);
						return;
					}
					else if(null != current)
					{
						Resources res = getResources ();
						if(null != res)
						{
							// The builder takes the current id and title and copies description,
							// language, category and author; the tracks come from the four arrays
							// passed to addTracks as files, titles, descriptions, track types.
							expander = new Playlist.PlaylistBuilder (current.id, current.title);
							if(null != expander)
							{
								String[] files = res.getStringArray (filesId);
								String[] titles = res.getStringArray (titlesId);
								String[] descriptions = res.getStringArray (descriptionsId);
								String[] trackTypes = res.getStringArray (trackTypesId);
								expander.description = current.description;
								expander.language = current.language;
								expander.category = current.category;
								expander.author = current.author;
								result = expander.addTracks (files, titles, descriptions, trackTypes).build ();
							}
						}
					}
					// Checked after build, so a CANCEL that arrives mid-expand discards the
					// result.
					if(null != expander && expander.isCancelled ())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if(null != result)
					{
						// EXPANDED is set and broadcast before the optional save, which then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus (PlaylistStatus.EXPANDED);
						if(null != result)
						{
							Intent broadcastIntent = new Intent ();
							{
								broadcastIntent.setAction ("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist (result);
								broadcastIntent.putExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID", result.id);
								this.sendBroadcast (broadcastIntent);
							}
						}
						if(shouldSave)
						{
							savePlaylist (result, path);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.SAVE".equals (action))
			{
				// Saves whatever playlist is in memory when this intent reaches the worker thread.
				setStatus (PlaylistStatus.SAVING);
				final String path = intent.getStringExtra ("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
				savePlaylist (getCurrentPlaylist (), path);
			}
			else if("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.CANCEL".equals (action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if(null != intent)
		{
			String action = intent.getAction ();
			if("com.ellelor.funnyringtonesbabysound.Audio236996.PlaylistManager.action.CANCEL".equals (action))
			{
				// Runs on the main thread before the intent is queued, so it can flag work already
				// running on the worker thread; the queued CANCEL itself does nothing in
				// onHandleIntent.
				cancelled = true;
				if(null != store)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != expander)
				{
					expander.cancel ();
				}
				// stopSelf ends the service, after which onDestroy again cancels a pending or
				// running loader or builder.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
