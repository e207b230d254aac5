/*
 * Checks two background readers of track information without any screen. AssetLoadTask reads tags
 * from a bundled asset, and MetadataFetchTask fetches and parses a status page over HTTP. Tag
 * values are registered with Robolectric's metadata retriever shadow, and pages come from a JDK
 * HTTP server on a free loopback port, stopped after each test. Each task is awaited with get(),
 * and the main looper is then idled so its results reach the callbacks before the assertions run.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The background readers of the "Track info" dialog (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * Set by serve(); it stays null in tests that start no server, which stopServer allows for.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            // A delay of 0 stops the server at once and frees its port before the next test.
            server.stop(0);
        }
    }

    // Waits for the background work, then runs onPostExecute on the main looper
    private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception
    {
        // get() blocks until doInBackground ends and rethrows its failure wrapped in
        // ExecutionException; onPostExecute is only queued on the main looper, so idling is what
        // delivers the callback.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetLoadTaskReturnsTheTagsOfABundledSound() throws Exception
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("baby_laugh_1.wav");
        // The shadow retriever knows no real tags: register them for this descriptor
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Baby");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Laughs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        final List<TrackInfo> results = new ArrayList<>();
        AssetLoadTask task = new AssetLoadTask(new TrackInfoCallback()
        {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
                results.add(info);
            }
        });
        // The descriptor passed to execute must match the data source registered above, since the
        // shadow looks tags up by source.
        finish(task.execute(afd));

        // Exactly one callback, carrying the registered artist, album and year.
        assertEquals(1, results.size());
        assertEquals("Baby", results.get(0).artist);
        assertEquals("Laughs", results.get(0).album);
        assertEquals("2017", results.get(0).year);
    }

    /** Records what a MetadataFetchTask reports, in order. */
    private static final class Recorder implements MetadataFetchTask.ResultListener
    {
        /**
         * An error adds two entries, address then code, so a list of three means one error
         * followed by one loaded result.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onMetadataLoaded(TrackMetadata metadata)
        {
            calls.add(metadata);
        }

        @Override
        public void onMetadataError(String address, int code)
        {
            calls.add(address);
            calls.add(code);
        }
    }

    // Serves the page as /7.html (anything else is 404) and returns a stream address on that server
    private String serve(final String page) throws Exception
    {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            // Every path gets the same body and only the status differs: 200 for /7.html and 404
            // for anything else.
            int status = exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Passing the body length fixes Content-Length, so the body must be written in full
            // before close.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The address is a stream address and not the page itself, so the parse test can pass only
        // if the task asks this host and port for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static Recorder fetch(String address) throws Exception
    {
        Recorder recorder = new Recorder();
        // A new recorder per fetch means calls hold only this task's reports.
        finish(new MetadataFetchTask(recorder).execute(address));
        return recorder;
    }

    @Test
    public void metadataFetchTaskParsesTheStatusPage() throws Exception
    {
        // Six numbers, then the title: 12, 1, 40, 100, 9 and 128 map to current, online, peak,
        // max, unique and bitrate, and the commas after the sixth stay inside the title "Song,
        // with comma".
        Recorder recorder = fetch(serve("<html><body>12,1,40,100,9,128,Song, with comma</body></html>"));

        assertEquals(1, recorder.calls.size());
        TrackMetadata metadata = (TrackMetadata) recorder.calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, with comma", metadata.getSongTitle());
    }

    @Test
    public void metadataFetchTaskReportsBadPagesAndRefusedConnections() throws Exception
    {
        // A page without the values: a code the screens remember, then the empty result
        String address = serve("<html><body>Nothing here</body></html>");
        // With no numbers to read, the task reports one error and still delivers the shared empty
        // result, which is checked by identity.
        Recorder recorder = fetch(address);
        assertEquals(3, recorder.calls.size());
        assertEquals(address, recorder.calls.get(0));
        int code = (Integer) recorder.calls.get(1);
        // Either -1 or -3 is accepted as the code for an unusable page.
        assertTrue(code == -1 || code == -3);
        assertSame(TrackMetadata.empty(), recorder.calls.get(2));

        // A refused connection is transient: a code the screens don't remember
        int port;
        // Opening and then closing a socket on port 0 leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        address = "http://127.0.0.1:" + port + "/";
        recorder = fetch(address);
        assertEquals(3, recorder.calls.size());
        assertEquals(address, recorder.calls.get(0));
        // The code must be neither of the two accepted above for a bad page.
        assertNotEquals(-1, recorder.calls.get(1));
        assertNotEquals(-3, recorder.calls.get(1));
        assertSame(TrackMetadata.empty(), recorder.calls.get(2));
    }
}
