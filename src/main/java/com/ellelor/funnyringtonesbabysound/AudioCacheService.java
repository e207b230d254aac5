/*
 * Runs as an Android service that fronts an audio cache, forwarding every AudioCacheStore call to
 * the current cache object and driving downloads, deletions and the saving and loading of cache
 * files. Work is handed off by startService intents to FileDownloader, AudioCacheSaver and
 * AudioCacheLoader. Their results come back as broadcasts, caught by three inner receivers that
 * onCreate registers and onDestroy unregisters. Those receivers update cache entries and send the
 * outcomes again under this service's own AudioCache action names. The filename fields track
 * cache-file switches: the loaded file is saved first, the new name waits in pendingFilename, and
 * it is loaded once that save ends.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method checks cache for null before forwarding. onDestroy sets cache to
 * null, and the loader receiver replaces it with whatever map the LOADED broadcast carries.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Name of the cache file whose contents are in cache. It stays empty until a LOADED broadcast
     * matches loadingFilename. requestCache uses it to choose between loading at once and saving
     * first.
     */
    private String loadedFilename = "";
    /**
     * Name of the save in flight. saveCacheFile refuses a second save under the same name, and the
     * saver receiver only acts on broadcasts whose FILENAME equals it. It is reset to empty when
     * that save ends.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadCache refuses to start the same load twice, and the loader
     * receiver ignores results for any other name.
     */
    private String loadingFilename;
    /**
     * Cache file to load once the current save finishes, is cancelled or fails. Empty means no
     * switch is waiting.
     */
    private String pendingFilename = "";
    private boolean saving;
    private boolean loading;
    /**
     * Starts as an empty map. onCreate also replaces it when it is null or AudioCacheMap.EMPTY,
     * and onDestroy sets it to null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Optional external observer. Each status change is first sent as a STATUS_CHANGE broadcast
     * and then passed to this listener.
     */
    private AudioCacheStore.StatusListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Passes the cache to AudioCacheSaver as a parcelable extra; the cast requires cache to be an
     * AudioCacheMap. Nothing happens for a null or empty name, a null cache, or a name already
     * being saved, so repeated requests for one file start only one save.
     */
    private void saveCacheFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME", fileName);
            saving = true;
            savingFilename = fileName;
            // savingFilename is set before the saver starts, so the saver receiver can match the
            // SAVED, CANCELLED or ERROR broadcast for this name.
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() once onDestroy has set cache to null; the other getters fall
        // back to "", false or NONE the same way.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(AudioCacheStore.StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        // This and the other setters do nothing while cache is null.
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) cache.setPath(fromUri, path);
    }

    @Override
    public final void setAvailable(String fromUri, boolean available) {
        if (cache != null) cache.setAvailable(fromUri, available);
    }

    /**
     * Call to download and save the contents associated with id to the device local storage
     * @param fromUri The file URI (link)
     * @param overwriteExisting Overwrite existing files?
     * @param autoplayAfterDownload Play the file immediately after download?
     */
    public final boolean download(final String fromUri, boolean overwriteExisting, boolean autoplayAfterDownload) {

        if (cache == null) return false;

        // check for invalid Id
        if (fromUri == null || fromUri.length() == 0) return false;

        // The disk is checked only when overwriting is off and the entry is marked cached. If the
        // recorded file no longer exists, the code falls through to a new download.
        if (!overwriteExisting && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                // item is already available in local storage
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH", path);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", autoplayAfterDownload);
                // The extras match those of the DOWNLOADED broadcast that FileDownloaderReceiver
                // sends, including AUTOPLAY.
                sendBroadcast(broadcast);
                return true;
            }
        }

        // When downloads are not allowed, the method returns false and leaves the entry's status
        // unchanged.
        if (NetworkState.isDownloadAllowed()) {

            // mark as queued
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // create cache directory
            new File(cache.getCacheDirectory()).mkdirs();

            // reserve a path for the file that will be downloaded
            String path = cache.createPath(fromUri);
            // The reserved path is stored in the entry first; the TO_PATH extra below then reads
            // it back from the cache.
            cache.setPath(fromUri, path);

            // Begin the download, send to FileDownloader
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.ACCEPT_HEADER", "audio/*"); // set the Accept header
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", autoplayAfterDownload);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.OVERWRITE", false); // this keeps FileDownloader from overwriting any existing file

            // a list of MIME types we don't want to save
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            // The list holds only text/html and travels to FileDownloader as a string array list
            // extra.
            intent.putStringArrayListExtra("com.ellelor.funnyringtonesbabysound.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            startService(intent);
            // true only means the request was handed to FileDownloader. Progress and the result
            // arrive later through FileDownloaderReceiver.
            return true;
        }
        return false;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used when a
     * save or load fails and when a download error carries no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Called for each status change reported by the cache listener. The status travels as its enum
     * name, so receivers get it back with CacheState.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.STATUS", status.name());
        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(String id) {
        return cache != null ? cache.createPath(id) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file. Nothing happens when the name is null, empty or
     * equal to the load in flight, or when cache is null. The result reaches
     * AudioCacheLoaderReceiver, which replaces cache entirely.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME", fileName);
            loading = true;
            loadingFilename = fileName;
            startService(intent);
            // Clearing a matching pendingFilename here keeps the saver receiver from starting this
            // same load again.
            if (fileName.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Switches the service to another cache file. Example: with nothing loaded, requestCache("a")
     * loads a at once. With a loaded, requestCache("b") saves a and keeps b pending, and the saver
     * receiver then loads b. Calling requestCache("a") again only drops any pending switch.
     * fileName must not be null, because its length is read first.
     */
    public final void requestCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) loadCache(fileName);
            else {
                if (!fileName.equals(loadedFilename)) {
                    pendingFilename = fileName;
                    saveCacheFile(loadedFilename);
                } else pendingFilename = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent to FileDownloader; QUEUED and all
     * other states are left as they are. The entry's status changes only when
     * FileDownloaderReceiver later gets a CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) return;

        // check for invalid URI
        if (fromUri == null || fromUri.length() == 0) return;

        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED) {
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent tell = new Intent("com.ellelor.funnyringtonesbabysound.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                tell.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
                startService(tell);
            }
        }
    }

    /**
     * Shared by the saver and loader receivers. Here FILENAME names a cache file, not an audio
     * item.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Deletes the local file associated with id
     * @param fromUri URI of the item to be deleted
     */
    public final boolean deleteItem(final String fromUri) {

        if (cache == null) return false;

        // check for invalid Id
        if (fromUri == null || fromUri.length() == 0) return false;

        // Deletion is refused under the same NetworkState check that gates downloads.
        if (!NetworkState.isDownloadAllowed()) return false;

        // Entries not marked cached give false, with nothing changed.
        if (!cache.isCached(fromUri)) return false;

        final String toPath = cache.getPath(fromUri);

        // nothing to delete, but the request itself is accepted
        if (toPath == null || toPath.length() == 0) return true;

        File victim = new File(toPath);
        // An existing file is deleted by FileDeleteTask. The cache entry is updated only in the
        // callback, after the task reports its result.
        if (victim.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean deleted) {
                    if (deleted) {
                        // A deleted item is marked unavailable, but its status returns to READY,
                        // the same outcome as the missing-file branch below.
                        cache.setAvailable(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.DELETED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    } else {
                        // The error text comes from a string resource with the file path filled
                        // in.
                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                }
            });
            task.execute(toPath);
        }
        else {
            // A file that is already gone counts as deleted. The entry is updated at once, but no
            // DELETED broadcast is sent.
            cache.setAvailable(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }

        // true means the request was accepted. The result of an asynchronous delete arrives only
        // as a DELETED or ERROR broadcast.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null cache or the shared AudioCacheMap.EMPTY instance is replaced by a new map before
        // the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Forwards each status change as a STATUS_CHANGE broadcast and then to the external
        // listener. The loader receiver installs the same forwarding on every newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String id, CacheItem.CacheState status) {
                broadcastStatus(id, status);
                if (listener != null) listener.onStatusChanged(id, status);
            }
        });

        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, intentFilter);
                // The save state is reset with registration, so a leftover savingFilename cannot
                // make saveCacheFile skip a save.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, intentFilter);
                // The load state is reset the same way, so loadCache is not blocked by a stale
                // loadingFilename.
                loading = false;
                loadingFilename = "";
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; the intent and its action must not be null. START only
        // brings the service up. Each path returns START_NOT_STICKY, so the system does not
        // restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
            // below does the same.
            if (fileName == null || fileName.length() == 0) fileName = "com.ellelor.funnyringtonesbabysound_cache.dat";
            saveCacheFile(fileName);
        }
        else if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.ellelor.funnyringtonesbabysound_cache.dat";
            loadCache(fileName);
        }
        else if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.SET_ITEM")) {
            // nothing is done for this action
        }
        else if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.ellelor.funnyringtonesbabysound.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.ellelor.funnyringtonesbabysound.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");
            // The boolean results of download and deleteItem are ignored for started intents;
            // callers learn the outcome only from broadcasts.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // If we don't want to receive onRebind method calls, we can return false
        // Otherwise return true
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and the save state reset first, so the final saveCacheFile
        // below is not skipped because of a leftover savingFilename. No receiver here is left to
        // catch its result.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Persists the loaded cache file. When none was loaded, loadedFilename is empty and
        // saveCacheFile does nothing.
        saveCacheFile(loadedFilename);

        if (cache != null) cache.setListener(null);
        // After this, every AudioCacheStore method returns its empty default and every setter does
        // nothing.
        cache = null;
    }

    /**
     * Public Broadcast receiver for internal service use
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Turns FileDownloader broadcasts into cache updates and AudioCache broadcasts. Each
         * branch ignores URIs that are null, empty or absent from the current cache, so results
         * for entries missing from a newly loaded cache are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");

                // skip if we don't know about this item
                if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri)) return;

                String path = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH");
                // Along with the status update, a DOWNLOADING broadcast carrying the target path
                // goes out.
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                Intent broadcast = new Intent();
                broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH", path);
                sendBroadcast(broadcast);
            }
            // The DOWNLOADING test above is a separate if that is not part of this else-if chain.
            // The action strings all differ, so at most one branch runs for a broadcast.
            if ("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");

                // skip if we don't know about this item
                if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri)) return;

                String path = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH");
                // The item is marked available before its status becomes DOWNLOADED.
                cache.setAvailable(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                // AUTOPLAY comes from the incoming broadcast and is passed on unchanged in the
                // DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", false);
                Intent broadcast = new Intent();
                broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.TO_PATH", path);
                broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
            else if ("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");

                // skip if we don't know about this item
                if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri)) return;

                // A cancelled download only changes the entry's status; no AudioCache CANCELLED
                // broadcast is sent here.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            }
            else if ("com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FROM_URI");
                // skip if we don't know about this item
                if (fromUri == null || fromUri.length() == 0 || !cache.hasItem(fromUri)) return;

                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE");
                // A non-empty message is forwarded with the item URI. Otherwise broadcastError is
                // used, which names no file.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.ERROR_MESSAGE", errorMessage);
                    broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILE", fromUri);
                    sendBroadcast(broadcast);
                }
                else broadcastError();
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles the outcome of a save started by saveCacheFile and ignores broadcasts whose
         * FILENAME differs from savingFilename. All three outcomes clear the save state and then
         * start any pending load, so a requested switch of cache file goes ahead even if the save
         * was cancelled or failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFilename = "";
                    // loadCache clears a matching pendingFilename itself. Clearing it again here
                    // also covers a loadCache call that declined to start.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles the outcome of a load started by loadCache and ignores broadcasts for any other
         * file name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    loadedFilename = fileName;
                    // The loaded map replaces cache entirely, so changes in the old map survive
                    // only if they were saved first; requestCache arranges that save before it
                    // switches files.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ellelor.funnyringtonesbabysound.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFilename)) pendingFilename = "";
                    // Gives the new map the same forwarding listener that onCreate sets, so its
                    // status changes still go out as STATUS_CHANGE broadcasts and reach the
                    // external listener.
                    cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) listener.onStatusChanged(fromUri, status);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ellelor.funnyringtonesbabysound.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    // On cancel or error, loadedFilename and cache keep their old values, so the
                    // previous cache stays in use.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ellelor.funnyringtonesbabysound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

}
