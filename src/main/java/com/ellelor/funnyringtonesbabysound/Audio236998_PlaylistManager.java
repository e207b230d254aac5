/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a broadcast whose action names the result. The playlist last loaded or expanded is
 * kept in a static field, so SAVE and EXPAND act on whatever an earlier LOAD or EXPAND, or
 * setLoadedPlaylist, left there. Each step writes its PlaylistStatus to a field and to private
 * SharedPreferences, so the static getStatus and isLoading/isSaving/isExpanding queries can read
 * progress from any context. A CANCEL intent is acted on in onStartCommand on the main thread by
 * flagging the current loader or builder, and the worker then reports the job as cancelled.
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

public class Audio236998_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance and is visible to callers through
     * getLoadedPlaylist. It is set only after a successful load or expansion, or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last value written by setStatus. broadcastError reads it, so a status must be
     * set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread may still be using them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    public Audio236998_PlaylistManager() {
        super("Audio236998_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh
     * enough. Otherwise it returns null and leaves the reason in the status (STALE, NOT_FOUND or
     * ERROR_LOADING). A cancelled load leaves the status unchanged for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL arriving mid-load can flag this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long timeStamp = loader.timestamp;
                    // A maxAge of zero or less disables the check. Otherwise the stamp must not
                    // lie in the future and must be at most maxAge old. With the default of one
                    // day (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE and yields
                    // null, and so is one stamped ahead of now.
                    if (maxAge <= 0 || (((now - timeStamp) >= 0) && ((now - timeStamp) <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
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
     * Reads the status that setStatus persisted, so it works from any component's context without
     * a running service. With no stored value it returns UNKNOWN. PlaylistStatus.valueOf would
     * throw on a string that is not a constant name; setStatus stores name(), so that does not
     * arise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to the error path: status
     * becomes ERROR_SAVING and an ERROR broadcast carries the filename when there is one. An
     * IOException during save ends the same way. On success the status becomes SAVED and
     * PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status matches before any following broadcast
     * reaches receivers that call getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * first. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * EXPANDING counts as both loading and saving in the two queries below, so a caller checking
     * either one sees an expansion as busy.
     */
    static boolean isExpanding(ContextWrapper parent) {
        return (getStatus(parent) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader's state is left untouched. In any other status a
        // pending or running loader is marked cancelled, and a pending or running builder is
        // always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, where queued intents are handled one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
                // When the caller gives no max age, one day is used.
                long maxAge = intent.getLongExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation, whether by the flag, the loader or a leftover builder, takes
                    // precedence over any loaded result and is reported as CANCELLED_LOADING
                    // through the ERROR broadcast.
                    if (((cancelled) || ((loader != null) && (loader.isCancelled()))) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getLoadedPlaylist gets the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result that was not cancelled sends PLAYLIST_NOT_LOADED with the
                        // status that loadPlaylist set, such as STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // An empty or missing filename is reported as ERROR_LOADING without any load
                    // being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in memory. Without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String originalPlaylistId = basePlaylist.id;
                    // The four resource ids default to 0 when absent, and each one is used below
                    // as a string-array resource id.
                    int filesResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId
                            = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId
                            = intent.getIntExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding
                                = intent.getBooleanExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL handled before this intent's turn stops the job before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the base playlist's id and title and copies its
                            // description, source, category and author. Tracks are added from the
                            // four parallel resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.source = basePlaylist.source;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.author = basePlaylist.author;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build is reported as
                    // CANCELLED_EXPANDING under the base playlist's id, even if build returned a
                    // playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a later SAVE or
                            // EXPAND works on the expanded one.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same worker call after PLAYLIST_EXPANDED has been
                        // sent, and it reports through its own SAVED or ERROR broadcasts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is in the static field. If none is there, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while a job is still running on the worker thread.
        if ((intent != null) && ("com.ellelor.funnyringtonesbabysound.Audio236998.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed to super below and reaches onHandleIntent, which
            // does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
