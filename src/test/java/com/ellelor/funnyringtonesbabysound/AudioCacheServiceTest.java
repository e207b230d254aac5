package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache: download, failed download, delete, and the table kept across service instances (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the app's action and extra names; every broadcast and extra read below is this
     * prefix plus a suffix.
     */
    private static final String P = "com.ellelor.funnyringtonesbabysound.";
    /**
     * The body the local server sends; the saved file must match it byte for byte.
     */
    private static final byte[] SOUND = "RIFF-a-small-sound".getBytes(StandardCharsets.US_ASCII);

    /**
     * Counts fetches of the sound, so the second download can be shown to use the local copy and
     * not the server.
     */
    private final AtomicInteger soundRequests = new AtomicInteger();
    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception
    {
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/laugh.mp3", exchange ->
        {
            soundRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SOUND);
            }
        });
        // A 200 answer whose Content-Type is not audio; the failure test expects it to end as
        // ERROR, like a refused or missing URL.
        server.createContext("/sounds/page.mp3", exchange ->
        {
            byte[] page = "<html>not a sound</html>".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        server.start();

        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The last broadcast the app sent with this action, or null
    private Intent lastBroadcast(String action)
    {
        // Robolectric keeps every broadcast the app sent; searching from the end returns the
        // newest one with the action.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (action.equals(sent.get(i).getAction()))
            {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadSavesTheFileInTheCacheAndMarksItAvailable() throws Exception
    {
        String uri = url("/sounds/laugh.mp3");

        assertTrue(service.download(uri, false, false));
        // The checks below need the download and its broadcast finished, so they come after
        // host.run.
        host.run();

        String path = service.getPath(uri);
        assertEquals(new File(service.getCacheDirectory(), "laugh.mp3").getAbsolutePath(), path);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).available);
        Intent downloaded = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));

        // asked again, the local copy is used: no second fetch
        assertTrue(service.download(uri, false, true));
        host.run();
        // One fetch in total across both calls.
        assertEquals(1, soundRequests.get());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        Intent already = lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        // The second call passed true as its last argument, and ALREADY_IN_CACHE carries it back
        // as AUTOPLAY.
        assertTrue(already.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void failedDownloadMarksTheItemErrorAndLeavesNoFile() throws Exception
    {
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/sounds/laugh.mp3";
        // No context matches this path, so the server answers 404.
        String missing = url("/sounds/missing.mp3");
        String htmlPage = url("/sounds/page.mp3");

        for (String uri : new String[] {refused, missing, htmlPage})
        {
            // download still accepts each of these; the failure only shows in the item's state
            // afterwards.
            assertTrue(uri, service.download(uri, false, false));
            host.run();

            assertEquals(uri, CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(uri, service.getItem(uri).available);
            assertFalse(uri, service.isCached(uri));
            // getPath still gives a path for a failed item, and no file may exist there.
            assertFalse(uri, new File(service.getPath(uri)).exists());
        }
        // None of the three failures may send DOWNLOADED, but at least one ERROR must go out.
        assertNull(lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED"));
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        String uri = url("/sounds/laugh.mp3");
        // the screens send DOWNLOAD when they are not bound
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.run();
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        assertTrue(service.deleteItem(uri));
        // FileDeleteTask runs on AsyncTask's serial executor: a task queued after it ends after it
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // AsyncTask delivers its result on the main thread, so the main looper is idled before the
        // file, state and broadcast are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting returns the item to READY while isCached turns false.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        Intent deleted = lastBroadcast(P + "AudioCache.broadcast.DELETED");
        assertNotNull(deleted);
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        // nothing cached any more: a second delete is refused
        assertFalse(service.deleteItem(uri));
    }

    @Test
    public void cacheSavedByOneInstanceIsLoadedByTheNext()
    {
        // Nothing here fetches this URI; the item is filled in by hand below.
        String uri = "http://example.invalid/sounds/laugh.mp3";
        String path = new File(service.getCacheDirectory(), "laugh.mp3").getAbsolutePath();
        // Both instances request the same table name; the next one sees the item only after
        // requesting it.
        service.requestCache("Audio236991_cache.dat");
        host.run();
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setPath(uri, path);
        service.setAvailable(uri, true);
        service.setProgress(uri, 42);

        // the last unbind destroys the service, which saves the table it loaded
        host.destroy(AudioCacheService.class);
        host.run();
        AudioCacheService next = host.service(AudioCacheService.class);
        // A new instance has no items until it loads the table.
        assertFalse(next.hasItem(uri));
        next.requestCache("Audio236991_cache.dat");
        host.run();

        CacheItem item = next.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        assertEquals(path, item.path);
        assertEquals(42, item.progress);
        // getFileName gives the last part of the saved path.
        assertEquals("laugh.mp3", next.getFileName(uri));
    }
}
