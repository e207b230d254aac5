package com.ellelor.funnyringtonesbabysound;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads what a live stream's server reports about the station from its SHOUTcast status page (7.html).
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata>
{
    /**
     * Receives the result on the main thread. On failure, onMetadataError comes first, then
     * onMetadataLoaded with {@link TrackMetadata#empty()}.
     */
    interface ResultListener
    {
        void onMetadataLoaded(TrackMetadata metadata);

        // code -1: the page does not hold the values; -3: HTTP error or not a status page; -2: no connection or timeout
        void onMetadataError(String address, int code);
    }

    /**
     * These values must match those listed on ResultListener.onMetadataError.
     */
    static final int ERROR_NO_VALUES = -1;
    static final int ERROR_TRANSIENT = -2;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener listener;

    // Set by doInBackground, read by onPostExecute
    private String address;
    private int errorCode;

    MetadataFetchTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        // Kept for onPostExecute, which reports it with the error.
        address = params[0];
        HttpURLConnection connection = null;
        try
        {
            // The status page is on the stream's server: same scheme, host and port
            URL stream = new URL(address);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Connecting and reading each wait up to 10 seconds.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio stream instead of the page to non-browser clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int status = connection.getResponseCode();
            String type = connection.getContentType();
            // A missing Content-Type becomes empty, so it fails the text/ check.
            type = type != null ? type.toLowerCase(Locale.US) : "";
            if (status != HttpURLConnection.HTTP_OK || !type.startsWith("text/"))
            {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            int charsetAt = type.indexOf("charset=");
            // For example, "text/html; charset=utf-8" gives "utf-8", since 8 skips "charset=". An
            // unknown name makes toString throw UnsupportedEncodingException, an IOException,
            // reported as ERROR_TRANSIENT.
            String charset = charsetAt >= 0 ? type.substring(charsetAt + 8).trim() : "ISO-8859-1";
            TrackMetadata metadata = parse(readBody(connection.getInputStream(), charset));
            if (metadata == null)
            {
                errorCode = ERROR_NO_VALUES;
            }
            return metadata;
        }
        catch (MalformedURLException e)
        {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        catch (IOException e)
        {
            errorCode = ERROR_TRANSIENT;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        // A failure reports the error first and still delivers empty metadata, so the listener
        // always gets onMetadataLoaded.
        if (metadata == null)
        {
            listener.onMetadataError(address, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }

    private static String readBody(InputStream in, String charset) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            // Bytes are decoded only once everything is read, so a multi-byte character split
            // across two reads stays whole.
            return out.toString(charset);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Parses the text of the page's body: current listeners, stream status, peak listeners, max listeners,
     * unique listeners, bitrate, song title (the rest, which may hold commas). Null when it doesn't hold them.
     */
    private static TrackMetadata parse(String html)
    {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0)
        {
            // With no '>', indexOf gives -1 and start becomes 0.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            html = html.substring(start, end >= 0 ? end : html.length());
        }
        // Html.fromHtml strips tags and decodes entities. The limit of 7 keeps commas in the
        // title, so "3,1,10,100,5,128,Song, Live" gives "Song, Live" as the last value.
        String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than 7 values makes doInBackground report ERROR_NO_VALUES.
        if (values.length < 7)
        {
            return null;
        }
        try
        {
            // Any value that is not an integer makes the whole page count as holding no values.
            return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
