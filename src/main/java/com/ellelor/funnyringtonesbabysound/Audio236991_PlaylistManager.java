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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio236991_PlaylistManager extends IntentService
{
    // The status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist loader, used for loading, saving, etc.
    private volatile Playlist.PlaylistLoader loader;

    // True if the current operation should be cancelled
    private volatile boolean cancelled;

    // The playlist expander, used for expanding playlist metadata
    private volatile Playlist.PlaylistBuilder expander;

    private static Playlist loadedPlaylist;

    /**
     * The prefix to use for all action constants.
     */
    private static final String ACTION_PREFIX =
            "com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.action.";

    /**
     * Intent action used to tell this service to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * App-internal broadcast intents sent by this service to inform the main app of successful loading, saving, etc.
     */
    private static final String BROADCAST_PREFIX =
            "com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extras added to every app-internal broadcast intent.
     */
    private static final String EXTRA_PREFIX =
            "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Maximum age of a playlist in milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extras used by the start intent for expanding a playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Default maximum age of a playlist: one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The name of the SharedPreferences file used by the playlist manager.
     */
    private static final String PREFERENCES_FILE =
            "com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager";

    /**
     * The key for the playlist manager's current status, which is stored in the shared preferences.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // The default value of the status.
    private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();

    /**
     * The loaded playlist is static, so it is shared between this service and the rest of the app
     * and outlives each service instance.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio236991_PlaylistManager()
    {
        // This name is given to the worker thread on which onHandleIntent runs.
        super("Audio236991_PlaylistManager");
    }

    /**
     * Broadcasts an error message with the status variable included.
     * @param filename the path to the playlist file
     * @param playlistId the playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Switches to a new state and saves the new state in a Shared Preference.
     * @param newStatus the new status to switch to
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns the status stored in the shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_KEY_STATUS)) {
            String statusName = sharedPrefs.getString(PREFS_KEY_STATUS, DEFAULT_STATUS);
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Returns true if this manager is currently loading or expanding a playlist.
     * Uses a Shared Preference to read the current status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status is read from preferences rather than the field, so callers outside this
        // service instance can query it.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this manager is currently saving or expanding a playlist.
     * Uses a Shared Preference to read the current status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this manager is currently expanding a playlist.
     * Uses a Shared Preference to read the current status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only pending or running loads are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist loaded from the given file, or null if it could not be loaded
     * or is older than the allowed age.
     * @param file   the path to the playlist file
     * @param maxAgeInMillis the oldest cache age allowed
     * @return a new, fully-loaded Playlist, or null
     */
    private Playlist loadPlaylist(String file, long maxAgeInMillis) {
        Playlist playlist = null;

        // This is kept in the field so that onStartCommand and onDestroy can mark an in-flight
        // load as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, file);
                // A cancelled load that did not fail sets no status here, so the status stays
                // LOADING. The caller reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // If maxAgeInMillis is 0 or less, we don't care what the cache age is
                    long elapsedTime = startTime - loader.timestamp;
                    if (maxAgeInMillis <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeInMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // If the cache age is too long, then we fail
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist file.
     * @param playlist the playlist to save
     * @param file the path to the playlist file
     */
    private void savePlaylist(Playlist playlist, String file) {
        // A null playlist, or a null or empty file, skips saving and falls through to the error
        // path below.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached both on invalid input and when loader.save throws an IOException. The
        // success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // If the user calls this service with a cancel action, we want to make
            // a note of that fact so that later on when we start a job we know
            // that this job has been cancelled.
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because onStartCommand runs on
            // the main thread as soon as the intent arrives. onHandleIntent jobs run one at a time
            // on the worker thread, so a queued cancel would only be seen after the job it is
            // meant to stop had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // If we are in the middle of loading or saving a playlist, try to stop the
                // loader thread
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Try to stop the expander thread
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service now that all jobs have been cancelled.
                stopSelf();
            }
        }

        // The cancel intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One and only method that needs to be implemented. This is where
     * the actual asynchronous work is done. The three main actions are
     * 1) load a playlist; 2) expand a playlist; 3) save a loaded playlist.
     *
     * @param intent the Intent that started this job. Note that
     *               this intent will be run on the same thread that handles all calls
     *               to this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less disables the age check in loadPlaylist.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // Both a missing and an empty filename are rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // A cancel that arrives after loading has finished still discards the result.
                    // The cancelled flag is checked alongside the loader and expander states.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before broadcasting, so a receiver
                                // calling getLoadedPlaylist sees the new one.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, depending on
                            // why loadPlaylist returned null.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Note that we grab the existing loaded playlist
                Playlist playlist = null;

                // Expansion works only on the playlist already held in the static field. Without a
                // prior load it goes straight to ERROR_EXPANDING.
                Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist != null) {

                    final String playlistId = existingPlaylist.id;
                    // All four resource IDs must be supplied. An absent extra reads as 0, which
                    // getStringArray does not accept as an array resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. In that case savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        // No need to expand if user already cancelled the request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        playlist = null;
                        if (resources != null) {
                            // The builder takes the existing id and title, so the expanded
                            // playlist keeps the same id that the broadcasts carry.
                            expander =
                                    new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Metadata not passed to the builder's constructor is copied
                                // across here. Otherwise the expanded playlist would lose it.
                                expander.category = existingPlaylist.category;
                                expander.author = existingPlaylist.author;
                                expander.description = existingPlaylist.description;
                                expander.language = existingPlaylist.language;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so an expansion cancelled
                    // mid-build is reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // happens when the user manually cancels the expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // playlist successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // and before any save, which writes this same playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast. It then sets its own
                        // SAVED or ERROR_SAVING status and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If nothing has been loaded yet, loadedPlaylist is null, and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing happens here, functionality resides in onStartCommand()
            }
        }

    }
}
