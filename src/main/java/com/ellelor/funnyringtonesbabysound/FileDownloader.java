/*
 * Runs as a queued IntentService that handles each download intent in turn on one worker thread.
 * Each download fetches the URI with HttpURLConnection into the target path and reports through
 * broadcasts that carry the source URI. A started download sends DOWNLOADING and then one of
 * ERROR, CANCELLED or DOWNLOADED, while a refused overwrite sends only ERROR. Cancel intents are
 * caught in onStartCommand on the main thread, which sets a volatile flag that the worker's copy
 * loop reads between buffers. The two volatile fields are the state those threads share.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file at a time over HTTP(S); a CANCEL intent stops the running download at once.
 */
public class FileDownloader extends IntentService
{
    /**
     * Intents with this action only signal a cancel, and they carry the EXTRA_FROM_URI of the
     * download to stop.
     */
    private static final String ACTION_CANCEL = "com.ellelor.funnyringtonesbabysound.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.ellelor.funnyringtonesbabysound.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.ellelor.funnyringtonesbabysound.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Connect and read limits in ms. A timeout throws an IOException, which ends in the ERROR
     * broadcast.
     */
    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    // URI of the running download, null when idle
    private volatile String currentUri;

    // True when the running download should stop
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a cancel acts now on the running download; it still passes through the queue (as a no-op)
        // so that the service stops itself once the queue is empty
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only a cancel naming the URI now downloading counts. A cancel for a queued or
            // finished download is dropped, because the flag is reset when the next download
            // begins.
            if (fromUri != null && fromUri.equals(currentUri)) cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The queued copy of a cancel has already acted in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        File file = new File(toPath);
        // With overwrite false, an existing target ends the request with ERROR and no DOWNLOADING
        // broadcast.
        if (!overwrite && file.exists())
        {
            // never replace an existing file
            Intent broadcast = newBroadcast(BROADCAST_ERROR, fromUri);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, "File already exists: " + toPath);
            sendBroadcast(broadcast);
            return;
        }

        // The flag is reset before currentUri is published. In the other order, a cancel arriving
        // in between would be wiped out.
        cancelled = false;
        currentUri = fromUri;
        Intent started = newBroadcast(BROADCAST_DOWNLOADING, fromUri);
        started.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(started);

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String errorMessage = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status other than 200 becomes an error, for example 206 or 404.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + fromUri);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null)
            {
                // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" gives
                // "audio/mpeg". The list entries must therefore be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType)) throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
            }

            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // cancelled is checked before each read, so a cancel stops the copy after at most the
            // buffer in hand. A read already waiting ends only when data comes or the read timeout
            // passes. A cancel leaves the loop without an exception.
            while (!cancelled && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            // Closing here, and not only in finally, lets a failing flush or close count as an
            // error. Setting out to null then stops finally from closing it again.
            out.close();
            out = null;
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught too, for example the ClassCastException when the URI's
            // scheme does not give an HttpURLConnection.
            errorMessage = e.toString();
        }
        finally
        {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) connection.disconnect();
            // Cleared on every outcome, so a late cancel for this URI matches nothing.
            currentUri = null;
        }

        // Deletes the file at toPath after an error or a cancel, so no partial download stays
        // behind.
        if (errorMessage != null || cancelled)
        {
            // remove the partial file
            file.delete();
        }

        Intent broadcast;
        // An error is reported instead of a cancel when both happened.
        if (errorMessage != null)
        {
            broadcast = newBroadcast(BROADCAST_ERROR, fromUri);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        else if (cancelled)
        {
            broadcast = newBroadcast(BROADCAST_CANCELLED, fromUri);
        }
        else
        {
            broadcast = newBroadcast(BROADCAST_DOWNLOADED, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toPath);
            broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Because every category of an intent must appear in a receiver's filter, only filters that
     * list CATEGORY_DEFAULT match these broadcasts.
     */
    private static Intent newBroadcast(String action, String fromUri)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        return broadcast;
    }

    /**
     * Used in finally, where a close failure must not replace the outcome already recorded.
     */
    private static void closeQuietly(java.io.Closeable closeable)
    {
        try
        {
            if (closeable != null) closeable.close();
        }
        catch (IOException e)
        {
            // nothing left to do with it
        }
    }
}
