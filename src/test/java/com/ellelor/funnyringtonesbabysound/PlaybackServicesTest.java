/*
 * Robolectric tests that drive SoundboardService and SetRingtoneService through start intents and
 * check their state and broadcasts. setUp gives every sound a one-second length and hands the
 * service the first screen's playlist. play and send queue a start intent and then let AppHost run
 * it, while listen records matching broadcasts into one shared list that tests read from its end.
 * The playback tests cover play, pause and resume, next, previous and stop, and what the end of a
 * sound does under each repeat mode. The last test copies a bundled sound into the notifications
 * folder, checks its media rows and the default notification URI, and checks that a live stream is
 * refused.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback and set-as-sound services (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest
{
    /**
     * Prefixes joined to short names below; for example EXTRA + "STATE" is the full key of the
     * state extra.
     */
    private static final String EXTRA = "com.ellelor.funnyringtonesbabysound.extra.";
    private static final String STATE_CHANGED = "com.ellelor.funnyringtonesbabysound.broadcast.STATE_CHANGED";
    private static final String RINGTONE = "com.ellelor.funnyringtonesbabysound.SetRingtoneService.";

    /**
     * JUnit builds a new instance for each test, so each test gets its own host, service and empty
     * broadcast list.
     */
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private final SoundboardService service = host.service(SoundboardService.class);
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every sound lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first soundboard screen's own list, as it builds it
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set by hand on the builder to the one that screen gives its list.
        builder.id = "Audio236991/playlist_719570_617121_236991";
        playlist = builder.fromResources(app, R.array.Audio236991_track_files, R.array.Audio236991_track_titles,
                R.array.Audio236991_track_descriptions, R.array.Audio236991_track_types).build();
        service.setPlaylist(playlist);
    }

    // Records the broadcasts of these actions as the screens receive them
    private void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action)
    {
        app.startService(new Intent(action, null, app, SoundboardService.class));
        host.run();
    }

    private void play(int index)
    {
        // The play action is read from the service rather than spelled out, and the track index
        // goes in the TRACK_INDEX extra.
        app.startService(new Intent(service.getPlayAction(), null, app, SoundboardService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        host.run();
    }

    // Lets the current sound (one second) run to its end
    private void playToTheEnd()
    {
        // 1100 ms is just past the one-second length set in setUp, so one sound ends and the next
        // one, which has only run 100 ms, does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsTheCurrentItemOfTheScreensListAndBroadcastsItsState()
    {
        listen(STATE_CHANGED);
        // Index 1 is chosen on the list itself and then passed in the intent, so the service
        // should play item 1, Happy Laugh.
        playlist.setCurrentIndex(1);
        // The Play button: the list's current index and the screen's player type
        app.startService(new Intent(service.getPlayAction(), null, app, SoundboardService.class)
                .putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex())
                .putExtra(EXTRA + "PLAYER_TYPE", 1));
        host.run();

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Happy Laugh", service.getTrackTitle());
        // The last broadcast is the state after the play; any earlier ones are not checked.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Playing", last.getStringExtra(EXTRA + "STATE"));
        // The player type sent in the request comes back in the state broadcast.
        assertEquals(1, last.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    @Test
    public void pauseResumeNextPreviousAndStopChangeTheStateAndTheItem()
    {
        listen(STATE_CHANGED);
        play(0);
        // Half of the one-second sound plays before the pause, which is why the resume below
        // reports position 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        // The Paused broadcast carries the item as a parcelable, and its uri is the bundled file
        // name.
        assertEquals("baby_laugh_1.wav", ((AudioItem) paused.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);

        // PLAY of the paused item resumes it where it was
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // Next moves both the playlist's current index and the service's item, and playback
        // continues.
        send(service.getNextAction());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // After stop the position reads -1 and the service is no longer active, yet it still holds
        // the same playlist.
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertEquals(-1, service.getPosition());
        assertSame(playlist, service.getPlaylist());
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void theEndOfASoundMovesOnAsTheRepeatModeSays()
    {
        // OFF: the next sound, and a stop after the last one
        play(1);
        // Playing index 1 to its end moves to index 2, the last; the second end finds nothing
        // after it and stops, leaving the current index at 2.
        playToTheEnd();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: the same sound again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        playToTheEnd();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // ALL_TRACKS: from the last sound back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at 2, the last of three tracks, so the end wraps to index 0.
        play(2);
        playToTheEnd();
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    private void setAsNotificationSound(AudioItem item)
    {
        // The three extra keys share the service's class-name prefix, and AUDIO_FOLDER carries the
        // playlist's folder field.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder)
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The service is built and started directly with the intent rather than through
        // startService, and host.idle then lets its posted work and broadcasts run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        host.idle();
    }

    @Test
    public void setRingtoneServiceMakesABundledSoundTheNotificationSoundAndRefusesALiveStream() throws Exception
    {
        // Robolectric's own media provider refuses file paths (_data) and the internal volume they map to here
        AppHost.MediaRows media = host.media;
        listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        // Twice: the second copy replaces the first one's file and row
        setAsNotificationSound(playlist.getItem(2));
        setAsNotificationSound(playlist.getItem(2));

        // The copy is named after the item's uri, baby_belly_laugh.wav, in the public
        // notifications folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "baby_belly_laugh.wav");
        assertTrue(file.length() > 0);
        // After the second copy the first copy's row, at index 0, reads null; the second copy's
        // row at index 1 is the one whose id, 2, ends the default notification URI checked below.
        assertNull(media.rows.get(0));
        ContentValues row = media.rows.get(1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Belly Laugh", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The notification flag is set and the ringtone flag is not, following the RINGTONE_TYPE
        // extra.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), 2),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Two copies give two broadcasts; the one at index 1 is RINGTONE_SET.
        assertEquals(2, broadcasts.size());
        assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(1).getAction());

        // A live stream is refused even though its server answers
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live.mp3", exchange ->
        {
            // The body is three bytes, the length declared in the response header.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try
        {
            setAsNotificationSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3",
                    "Live", "", AudioItem.TrackType.STREAM));
        }
        finally
        {
            // Stopped in finally so a failing service call does not leave the server running.
            server.stop(0);
        }
        // The refusal adds one ERROR broadcast and no media row, so the row count stays at two.
        assertEquals(3, broadcasts.size());
        assertEquals(RINGTONE + "ERROR", broadcasts.get(2).getAction());
        assertEquals(2, media.rows.size());
    }
}
