/*
 * Runs playback as an Android service driven by intents and a binder. onStartCommand maps the
 * subclass's action names to play, pause, stop, next and previous; play picks an index in the held
 * Playlist and either resumes the paused track or builds a new MediaPlayer, preparing bundled
 * assets at once and network items asynchronously. Every state change goes through setState, which
 * broadcasts it and starts or stops the once-a-second position broadcasts on the main-looper
 * handler. Player callbacks arrive in PlayerListener, which hands a finished track to
 * onTrackCompleted and an error to fail, which stops and broadcasts ERROR.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * The playback engine. Screens bind it, hand it their {@link Playlist} and send it command intents;
 * it plays the list's items with a {@link MediaPlayer} and broadcasts its state.
 * Subclasses name the command actions.
 */
public abstract class AudioService extends Service
{
    /**
     * Preparing covers the wait for an asynchronous prepare; isPlaying counts it as playing, and
     * pause during it moves to Paused.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * All broadcasts are built by newBroadcast, which limits them to this app's package.
     */
    private static final String BROADCAST_PREFIX = "com.ellelor.funnyringtonesbabysound.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ellelor.funnyringtonesbabysound.extra.";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";

    // How often the position is broadcast while playing
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    // Player-type code of the client that drives the service, echoed in STATE_CHANGED
    public int playerType;

    // The playlist handed over by a screen; read from the screens' background tasks too
    private volatile Playlist playlist;

    // True if the service may start or resume playback by itself (it never does so now)
    private boolean autoResume;

    private MediaPlayer player;
    /**
     * True once the current player has finished preparing; releasePlayer clears it, and calls that
     * need a prepared player check it first.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Last known position in ms while the player is gone or not prepared: set on pause and by the
     * updater, zeroed for a new track and on stop.
     */
    private int playbackPosition;

    /**
     * Bound to the main looper, so the position updater runs on the main thread whichever thread
     * calls setState.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();

    // Broadcasts the position about once a second while playing
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The chain ends by itself once the state leaves Playing or the player is released;
            // setState also removes it on every change, so at most one chain is pending.
            if (state == PlaybackState.Playing && player != null)
            {
                playbackPosition = player.getCurrentPosition();
                broadcastPosition(playbackPosition);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getNextAction();

    public abstract String getPreviousAction();

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the playlist without touching playback; later track changes use the new list.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Returns the position in ms of the current track, or -1 if no track is prepared.
     */
    public int getPosition()
    {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * Returns the position in ms reached in the current track, 0 if none.
     */
    public int getPlaybackPosition()
    {
        // Unlike getPosition, falls back on the saved playbackPosition, so a paused track whose
        // player is not prepared still reports where it was.
        return (player != null && prepared) ? player.getCurrentPosition() : playbackPosition;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        // Every non-asset item counts, so a REMOTE file played from its URL is reported as
        // streaming too.
        return player != null && currentItem != null && !currentItem.isAsset();
    }

    public boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    /**
     * Returns the "now playing" text: the current item's title, or R.string.no_track if there is none.
     */
    public String getTrackTitle()
    {
        AudioItem item = currentItem;
        return (item != null && item.title != null) ? item.title : getString(R.string.no_track);
    }

    /**
     * Puts the current track back to its start, keeping the state.
     */
    public void resetPlayback()
    {
        if (player != null && prepared)
        {
            // Only a prepared player is sought; otherwise just the saved position and the
            // broadcast change.
            player.seekTo(0);
        }
        playbackPosition = 0;
        broadcastPosition(0);
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // The volatile field is read once into a local so the null check and the write use the
        // same list even if setPlaylist runs meanwhile.
        Playlist list = playlist;
        if (list != null)
        {
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
        {
            // Only a bind that carries the extra changes playerType; it is echoed in later
            // STATE_CHANGED broadcasts.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Each bind gets a new binder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action))
        {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            // An intent without TRACK_INDEX gives -1, which play replaces with the playlist's
            // current index, or 0.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stopPlayback();
        }
        else if (getNextAction().equals(action))
        {
            Playlist list = playlist;
            if (list != null)
            {
                // Next and Previous move the playlist's own index first and then play whatever it
                // points at, so the index the playlist chooses is the one played.
                list.advance(Playlist.AdvanceTrigger.MANUAL);
                play(list.getCurrentIndex());
            }
        }
        else if (getPreviousAction().equals(action))
        {
            Playlist list = playlist;
            if (list != null)
            {
                list.previous();
                play(list.getCurrentIndex());
            }
        }
        // Any other action (the START used for binding) does nothing
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The updater is removed first so no tick stays queued on the main looper once the service
        // is gone.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the item at index in the held playlist (the current index, or 0, if index is not valid).
     * The paused item resumes; any other item starts from the beginning.
     */
    private void play(int index)
    {
        Playlist list = playlist;
        // An absent or empty playlist can't be played; fail stops the service and broadcasts ERROR
        // with this message.
        if (list == null || list.size() == 0)
        {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!list.isValidIndex(index))
        {
            // Example: with 5 items, index -1 and current index 3, index 3 is played; if the
            // current index is invalid too, index 0 is.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);

        // Resumes instead of restarting only when paused, a player still exists and the item has
        // the same non-empty URI; a new list holding that URI at this index also resumes.
        if (state == PlaybackState.Paused && player != null && AudioItem.isSameTrack(item, currentItem))
        {
            if (prepared)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                // Still preparing: onPrepared starts it
                setState(PlaybackState.Preparing);
            }
            return;
        }

        // Releasing before creating the new player makes PlayerListener ignore any late callback
        // of the old one, whose mp no longer equals player.
        releasePlayer();
        // Computed before currentItem is replaced; replaying the same URI, as ONE_TRACK repeat
        // does, sends no TRACK_CHANGED or text broadcast.
        boolean trackChanged = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        playbackPosition = 0;
        if (trackChanged)
        {
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try
        {
            if (item.isAsset())
            {
                String folder = list.folder;
                // Asset paths are relative to the playlist's folder: folder "sounds" and uri
                // "cry.mp3" open "sounds/cry.mp3"; an empty or null folder uses the uri alone.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // MediaPlayer does not need the descriptor once setDataSource returns, so it
                    // is closed at once; the finally also closes it when setDataSource throws.
                    afd.close();
                }
                // Assets are prepared synchronously on this thread, so they go straight to Playing
                // and never pass through Preparing.
                player.prepare();
                prepared = true;
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                player.setDataSource(item.uri);
                // Only network items get the prepared listener; onPrepared then starts playback if
                // the state is still Preparing.
                player.setOnPreparedListener(playerListener);
                setState(PlaybackState.Preparing);
                player.prepareAsync();
            }
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            // Any setup failure, such as a missing asset or a bad URL, ends in fail, which also
            // releases the half-built player.
            fail("Unable to play " + item.uri);
        }
    }

    private void pause()
    {
        // Only Playing and Preparing react; Stopped or Paused does nothing. The position is saved
        // after pausing so getPlaybackPosition can report it later.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            playbackPosition = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing)
        {
            // Not started yet: stay paused once prepared
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player and goes to Stopped at position 0; the playlist is kept.
     */
    private void stopPlayback()
    {
        // stopSelf ends the started service, but a screen still bound keeps it alive, so the
        // playlist and playerType outlive a stop.
        releasePlayer();
        playbackPosition = 0;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Cleared even without a player so getPosition returns -1 afterwards.
        prepared = false;
    }

    /**
     * Moves on when a track has ended, as the playlist's repeat mode says.
     */
    private void onTrackCompleted()
    {
        // Example with 5 items: in OFF mode, ending index 4 stops and ending index 2 moves on;
        // ONE_TRACK replays the same index from its start.
        Playlist list = playlist;
        if (list == null)
        {
            stopPlayback();
        }
        else if (list.repeatMode == Playlist.RepeatMode.ONE_TRACK)
        {
            play(list.getCurrentIndex());
        }
        else if (list.repeatMode == Playlist.RepeatMode.OFF && list.getCurrentIndex() >= list.size() - 1)
        {
            stopPlayback();
        }
        else
        {
            // Any mode other than ONE_TRACK, and OFF before the last index, advances with the
            // MANUAL trigger, the same as the Next command.
            list.advance(Playlist.AdvanceTrigger.MANUAL);
            play(list.getCurrentIndex());
        }
    }

    private void fail(String message)
    {
        // Stopping first means the Stopped STATE_CHANGED broadcast goes out before the ERROR
        // broadcast.
        stopPlayback();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // Any pending tick is dropped and, for Playing only, a new one posted at once, so the
        // first position goes out without waiting a second.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
        {
            handler.post(positionUpdater);
        }
        // Every call broadcasts, even when the state is unchanged, such as Preparing set again on
        // a paused track that is still preparing.
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem may be null before anything was played; the item travels as a Parcelable
        // extra.
        broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(broadcast);
    }

    private void broadcastPosition(int position)
    {
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String action)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        return broadcast;
    }

    // Callbacks of the current player; those of a released player are ignored
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Ignores a released player and a second prepared callback for the same player.
            if (mp != player || prepared)
            {
                return;
            }
            prepared = true;
            // If pause came during preparation the state is Paused, so the player stays prepared
            // but not started; a later play of the same item calls start.
            if (state == PlaybackState.Preparing)
            {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp == player)
            {
                // Completions of a released player are ignored; for the current one the repeat
                // mode decides what plays next.
                onTrackCompleted();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == player)
            {
                fail("Playback error (" + what + ", " + extra + ")");
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion for it.
            return true;
        }
    }
}
