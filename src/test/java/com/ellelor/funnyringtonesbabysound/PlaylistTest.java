/*
 * Tests the Playlist model, its builder and the per-screen playlist manager services.
 * screenPlaylist rebuilds a screen's list from its resource arrays, and playlistOf makes synthetic
 * lists for checking moves under each repeat mode. The manager tests start
 * Audio236999_PlaylistManager with request intents, then read the broadcasts collected by the
 * receiver registered in setUp and the status readStatus reports. The manager's current playlist
 * is reached through static setters and getters, so setUp and tearDown clear it, and the saved
 * JSON file lives in the app's files directory. The last test builds a list whose feed entries are
 * fetched from a local HTTP server.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ellelor.funnyringtonesbabysound.AudioItem.TrackType;
import com.ellelor.funnyringtonesbabysound.Playlist.AdvanceTrigger;
import com.ellelor.funnyringtonesbabysound.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist model, its builder and loader, and a screen's playlist manager (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    // The screen's and its manager's strings, as Audio236999 writes them
    private static final String ID = "Audio236999/playlist_719570_617121_236999";
    /**
     * Passed in every request, and also used to find the saved file under getFilesDir.
     */
    private static final String FILENAME = "Audio236999_playlist.json";
    /**
     * Action and broadcast names carry the screen name, so each screen's manager has its own; the
     * extra prefix does not.
     */
    private static final String ACTION = "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.action.";
    private static final String BROADCAST =
            "com.ellelor.funnyringtonesbabysound.Audio236999.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.ellelor.funnyringtonesbabysound.PlaylistManager.extra.";

    /**
     * Made anew in setUp for each test.
     */
    private AppHost host;
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp()
    {
        host = new AppHost();
        // Cleared first because the current playlist is static and could still hold a list set
        // elsewhere.
        Audio236999_PlaylistManager.setCurrentPlaylist(null);
        // The receiver the screen registers in onStart
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_SAVED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        Audio236999_PlaylistManager.setCurrentPlaylist(null);
        Audio236991_PlaylistManager.setLoadedPlaylist(null);
        // Only the feed test starts a server, so the null check skips the rest.
        if (server != null)
        {
            server.stop(0);
        }
    }

    // The list Audio236999.onCreate builds from its arrays
    private Playlist screenPlaylist()
    {
        // The id is assigned to the builder field, and source and owner class name are set after
        // the arrays are read.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = ID;
        builder = builder.fromResources(host.app, R.array.Audio236999_track_files, R.array.Audio236999_track_titles,
                R.array.Audio236999_track_descriptions, R.array.Audio236999_track_types);
        builder.source = Playlist.StartReason.MANUAL;
        builder.ownerClassName = Audio236999.class.getName();
        return builder.build();
    }

    private static Playlist playlistOf(int size, RepeatMode mode)
    {
        // Only file names are given, with empty title, description and type arrays; size 3 gives
        // sound0.wav, sound1.wav and sound2.wav.
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
        {
            files[i] = "sound" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
        builder.repeatMode = mode;
        return builder.addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    // Starts the manager as the screen does, and lets it and the receivers run; returns the broadcasts it sent
    private List<Intent> send(Intent intent)
    {
        // Cleared before each start so the returned copy holds only this request's broadcasts.
        received.clear();
        host.app.startService(intent);
        host.run();
        // A copy is returned so a later clear does not empty a list a test still reads.
        return new ArrayList<>(received);
    }

    private Intent request(String action)
    {
        Intent intent = new Intent(ACTION + action, null, host.app, Audio236999_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    private Intent load()
    {
        // 86400000 ms is one day; a file saved two days earlier, as in the test below, is past it
        // and loads as STALE.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand()
    {
        // All four resource arrays go in by id, and SAVE_AFTER_EXPANDING makes the manager save
        // after filling the placeholder, which is why the expand test sees a second broadcast.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio236999_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio236999_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio236999_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio236999_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status()
    {
        return Audio236999_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void screenPlaylistIsBuiltFromItsArrays()
    {
        Playlist playlist = screenPlaylist();

        // All four of this screen's types are asset, and isExpandable is false for its arrays.
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio236999_track_types,
                R.array.Audio236999_track_files));
        assertEquals(ID, playlist.id);
        assertEquals(4, playlist.size());
        // A new list starts with no current item, -1, and no folder.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.folder);
        String[] titles = {"Sneeze", "Hiccup", "Babble", "Yawn"};
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], playlist.getItem(i).title);
            assertEquals(TrackType.ASSET, playlist.getItem(i).type);
            assertTrue(playlist.getItem(i).isAsset());
        }
        assertEquals("baby_yawn.wav", playlist.getItem(3).uri);
        assertEquals("A sleepy baby yawn.", playlist.getItem(3).description);
        // The context menus ask for rows that may not exist
        assertNull(playlist.getItem(4));
        assertNull(playlist.getItem(-1));
    }

    @Test
    public void movesStopAtBothEndsUnlessRepeatingAllTracks()
    {
        // ONE_TRACK does not hold a manual next, so both modes must give the same indexes.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.OFF, RepeatMode.ONE_TRACK})
        {
            Playlist playlist = playlistOf(3, mode);
            // previous from no track, -1, lands on index 0.
            playlist.previous();
            assertEquals(mode + ": previous with no track", 0, playlist.getCurrentIndex());
            playlist.advance(AdvanceTrigger.MANUAL);
            assertEquals(mode + ": a manual next does not hold the track", 1, playlist.getCurrentIndex());
            // Two more nexts from 1 reach 2 and then stay there, the last of three.
            playlist.advance(AdvanceTrigger.MANUAL);
            playlist.advance(AdvanceTrigger.MANUAL);
            assertEquals(mode + ": next on the last track", 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(mode + ": previous on the first track", 0, playlist.getCurrentIndex());
        }
        Playlist fresh = playlistOf(3, RepeatMode.OFF);
        // With no current track, next starts at index 0.
        fresh.advance(AdvanceTrigger.MANUAL);
        assertEquals("next with no track", 0, fresh.getCurrentIndex());
        // On an empty list neither move changes the index from -1, even under ALL_TRACKS.
        Playlist empty = playlistOf(0, RepeatMode.ALL_TRACKS);
        empty.advance(AdvanceTrigger.MANUAL);
        empty.previous();
        assertEquals("an empty list has no track", -1, empty.getCurrentIndex());
    }

    @Test
    public void movesWrapAroundWhenRepeatingAllTracks()
    {
        Playlist playlist = playlistOf(3, RepeatMode.ALL_TRACKS);
        // With wrapping, previous from no track goes to the last index, 2; next from 2 goes to 0,
        // previous from 0 wraps to 2, and once more gives 1.
        playlist.previous();
        assertEquals("previous with no track", 2, playlist.getCurrentIndex());
        playlist.advance(AdvanceTrigger.MANUAL);
        assertEquals("next on the last track", 0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("previous on the first track", 2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void managerSavesAndLoadsTheScreenPlaylist()
    {
        Playlist playlist = screenPlaylist();
        // The manager saves the list set as current, so it is set before SAVE.
        Audio236999_PlaylistManager.setCurrentPlaylist(playlist);

        List<Intent> saved = send(request("SAVE"));

        assertEquals(1, saved.size());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.get(0).getAction());
        assertEquals(FILENAME, saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(host.app.getFilesDir(), FILENAME).isFile());

        // Cleared so a successful load has to supply a new list.
        Audio236999_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = send(load());

        assertEquals(1, loaded.size());
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.get(0).getAction());
        assertEquals(FILENAME, loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // After the save the status was SAVED; after the load it is FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist read = Audio236999_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a different object equal by isEqualTo, and its current index comes
        // back as -1, as it was saved.
        assertNotSame(playlist, read);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(-1, read.getCurrentIndex());
        assertEquals(Playlist.StartReason.MANUAL, read.source);
        assertEquals("Yawn", read.getItem(3).title);
        assertEquals("A sleepy baby yawn.", read.getItem(3).description);
        assertEquals(TrackType.ASSET, read.getItem(3).type);
    }

    @Test
    public void managerAnswersAMissingStaleOrUnusableFileWithNotLoaded() throws Exception
    {
        Playlist kept = screenPlaylist();
        Audio236999_PlaylistManager.setCurrentPlaylist(kept);
        // No file has been saved yet, so the load reports NOT_FOUND and names the file.
        List<Intent> missing = send(load());

        assertEquals(1, missing.size());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.get(0).getAction());
        assertEquals("NOT_FOUND", missing.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILENAME, missing.get(0).getStringExtra(EXTRA + "FILENAME"));

        // A list saved two days ago
        send(request("SAVE"));
        File file = new File(host.app.getFilesDir(), FILENAME);
        // The saved JSON has a timestamp field; moving it two days back, past the one-day MAX_AGE,
        // makes the next load answer STALE.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        List<Intent> stale = send(load());

        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.get(0).getAction());
        assertEquals("STALE", stale.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // Text that is not JSON makes the load answer ERROR_LOADING.
        write(file, "not a playlist");
        List<Intent> unusable = send(load());

        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", unusable.get(0).getAction());
        assertEquals("ERROR_LOADING", unusable.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Through all three failed loads the current playlist stays the one set at the start.
        assertSame("no list is delivered", kept, Audio236999_PlaylistManager.getCurrentPlaylist());
    }

    // The broadcasts of one action, as a screen's receiver gets them
    private List<Intent> listen(String action)
    {
        final List<Intent> intents = new ArrayList<>();
        // Each call registers a new receiver that only fills the list returned to its caller.
        host.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    @Test
    public void otherScreensManagersAnswerAnUnusableFileWithALoadingError() throws Exception
    {
        for (Class<?> manager : new Class<?>[] {Audio236991_PlaylistManager.class, Audio236994_PlaylistManager.class,
                Audio236996_PlaylistManager.class, Audio236998_PlaylistManager.class})
        {
            // The names each screen gives its manager
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            String prefix = "com.ellelor.funnyringtonesbabysound." + screen + ".PlaylistManager";
            List<Intent> notLoaded = listen(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
            write(new File(host.app.getFilesDir(), screen + "_playlist.json"), "not a playlist");

            send(new Intent(prefix + ".action.LOAD", null, host.app, manager)
                    .putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));

            assertEquals(screen, 1, notLoaded.size());
            assertEquals(screen, "ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
            // The status is also stored in shared preferences named by the prefix, under the key
            // STATUS.
            assertEquals(screen, "ERROR_LOADING",
                    host.app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @Test
    public void managerAnswersAnExpandAfterACancelOnceAsCancelled()
    {
        // Audio236991's manager, with the placeholder its screen stores before it asks
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio236991/playlist";
        // The placeholder's id comes back in the ERROR broadcast's PLAYLIST_ID extra.
        Audio236991_PlaylistManager.setLoadedPlaylist(builder.build());
        String prefix = "com.ellelor.funnyringtonesbabysound.Audio236991.PlaylistManager.";
        List<Intent> errors = listen(prefix + "broadcast.ERROR");

        // CANCEL is sent on its own first; the EXPAND that follows is answered with
        // CANCELLED_EXPANDING instead of being carried out.
        send(new Intent(prefix + "action.CANCEL", null, host.app, Audio236991_PlaylistManager.class));
        send(new Intent(prefix + "action.EXPAND", null, host.app, Audio236991_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio236991_playlist.json"));

        // One ERROR broadcast for the one expand sent.
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio236991/playlist", errors.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio236991_PlaylistManager.readStatus(host.app));
    }

    private static void write(File file, String text) throws Exception
    {
        // try-with-resources closes the stream, so the file is complete before the manager reads
        // it.
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void managerExpandsTheScreenArraysIntoItsPlaceholderAndSavesThem()
    {
        // No placeholder is set yet, so the expand answers ERROR_EXPANDING.
        List<Intent> noPlaceholder = send(expand());

        assertEquals(1, noPlaceholder.size());
        assertEquals(BROADCAST + "ERROR", noPlaceholder.get(0).getAction());
        assertEquals("ERROR_EXPANDING", noPlaceholder.get(0).getStringExtra(EXTRA + "STATUS"));

        // The empty placeholder Audio236999.expandPlaylist stores before it asks
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = ID;
        builder.source = Playlist.StartReason.MANUAL;
        Audio236999_PlaylistManager.setCurrentPlaylist(builder.build());
        List<Intent> expanded = send(expand());

        // Two broadcasts in order: PLAYLIST_EXPANDED with the placeholder's id, then
        // PLAYLIST_SAVED because of SAVE_AFTER_EXPANDING.
        assertEquals(2, expanded.size());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals(ID, expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", expanded.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = Audio236999_PlaylistManager.getCurrentPlaylist();
        // The filled placeholder equals the list the screen builds from its arrays.
        assertTrue(playlist.isEqualTo(screenPlaylist()));

        // What was saved loads back
        Audio236999_PlaylistManager.setCurrentPlaylist(null);
        // The saved file is read back as the current list.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", send(load()).get(0).getAction());
        assertTrue(Audio236999_PlaylistManager.getCurrentPlaylist().isEqualTo(playlist));
    }

    @Test
    public void builderReplacesAFeedByItsItemsAndLeavesOutAnUnreadableOne() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three items: two with enclosures and one, No audio, without; the second description is
        // CDATA.
        final byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Baby Podcast</title>"
                + "<item><title>Episode 1</title><description>First</description>"
                + "<enclosure url=\"http://example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode 2</title><description><![CDATA[Second]]></description>"
                + "<enclosure url=\"http://example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Three entries: an asset, a feed the server answers, and a feed path the server has no
        // handler for.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Podcast");
        Playlist playlist = builder.addTracks(
                new String[] {"baby_yawn.wav", base + "/feed.xml", base + "/missing.xml"},
                new String[] {"Yawn", "Feed", "Gone"}, new String[] {"", "", ""},
                new String[] {"asset", "feed", "feed"}).build();

        // Size 3 is the asset plus the feed's two enclosure items; the item with no audio and the
        // missing feed add nothing.
        assertEquals(3, playlist.size());
        assertEquals("baby_yawn.wav", playlist.getItem(0).uri);
        AudioItem first = playlist.getItem(1);
        assertEquals("http://example.com/e1.mp3", first.uri);
        assertEquals("Episode 1", first.title);
        assertEquals("First", first.description);
        // Feed items become REMOTE tracks whose uri is the enclosure URL.
        assertEquals(TrackType.REMOTE, first.type);
        assertEquals("http://example.com/e2.mp3", playlist.getItem(2).uri);
        assertEquals("Second", playlist.getItem(2).description);
        assertEquals(TrackType.REMOTE, playlist.getItem(2).type);
    }
}
