/*
 * Models a playlist as a fixed, unmodifiable list of AudioItem tracks, plus a movable current
 * index, repeat and shuffle modes, and descriptive fields. PlaylistBuilder collects tracks from
 * parallel string arrays. Its build() then replaces each FEED entry with the tracks fetched over
 * HTTP and parsed as an RSS/Atom feed or a PLS/M3U list. PlaylistLoader writes a playlist to a
 * JSON file in the app's private files and reads it back. Builder and loader both take cancel
 * requests from another thread through volatile fields, which their work checks between steps. A
 * built or loaded playlist starts with no current track (index -1).
 */
package com.ellelor.funnyringtonesbabysound;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.ellelor.funnyringtonesbabysound.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and play modes. The list of items is never changed once built;
 * only the index and the modes change.
 */
public class Playlist
{
    /**
     * OFF and ONE_TRACK act alike in advance() and previous(): both stop at the ends. Only
     * ALL_TRACKS wraps around.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE takes effect only in advance() and only with more than one track; previous() always
     * steps back by one.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    // Why a playlist was made
    public enum StartReason
    {
        MANUAL
    }

    // What asks to move to the next track
    public enum AdvanceTrigger
    {
        MANUAL
    }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * The identity compared by isSameAs(). A null id matches no playlist, not even its own.
     */
    public final String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public StartReason source;
    // Sub-folder of assets/ holding the asset files; null or "" for the assets root
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // Set from the player service's playback position
    public int playbackPosition;

    /**
     * Wrapped as unmodifiable in the constructor, so item order and membership stay fixed. Both
     * build() and load() pass a new list made just for it.
     */
    private final List<AudioItem> items;
    /**
     * -1 until a track is chosen. It is volatile so that a change made on one thread is seen by
     * readers on another.
     */
    private volatile int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = Collections.unmodifiableList(items);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    // The item at the index, or null when the index is not valid
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index out of range is ignored, so this can never set the index back to -1.
     */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Compares raw values, so index -1 counts as current while nothing is selected.
     */
    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * Returns the first item that isSameAs the given one, or -1. What counts as the same is
     * decided by AudioItem.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches uri as an exact string. A null uri finds nothing.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; before the first one, to the last one when repeating all tracks.
     */
    public void previous()
    {
        int count = items.size();
        if (count == 0)
        {
            return;
        }
        // Example with 5 tracks: from 0 or from -1 the index drops below zero and becomes 4 under
        // ALL_TRACKS, otherwise 0. From 3 it becomes 2.
        int index = currentIndex - 1;
        if (index < 0)
        {
            index = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves to the next track (a random other one when shuffling); past the last one, to the first one when
     * repeating all tracks. A MANUAL move does not hold on the current track in ONE_TRACK mode.
     */
    public void advance(AdvanceTrigger trigger)
    {
        int count = items.size();
        if (count == 0)
        {
            return;
        }
        int index = currentIndex;
        // With a single track there is no other to pick, so shuffle falls back to the sequential
        // steps.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1)
        {
            // Pick any index but the current one
            boolean valid = isValidIndex(index);
            // Draws among the count-1 other tracks and shifts draws at or past the current index
            // up by one. With 5 tracks and current 2, nextInt(4) gives 0 to 3, which map to 0, 1,
            // 3 or 4. With no valid current index, every track can be drawn.
            int next = random.nextInt(valid ? count - 1 : count);
            index = (valid && next >= index) ? next + 1 : next;
        }
        else if (index < 0)
        {
            // No current track yet, so start at the first.
            index = 0;
        }
        else if (index + 1 < count)
        {
            index++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            index = 0;
        }
        currentIndex = index;
    }

    // Is it the same playlist (same identity)?
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    // The same playlist with the same tracks
    public boolean isEqualTo(Object other)
    {
        if (other == this)
        {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size())
        {
            return false;
        }
        // Order matters: the same tracks in a different order are not equal.
        for (int i = 0; i < size(); i++)
        {
            if (!AudioItem.isSameTrack(items.get(i), playlist.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    // Nothing needs loading before a comparison
    public static void ensureLoaded()
    {
    }

    /**
     * True if the track arrays hold a feed entry, which must be expanded off the UI thread.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Arrays are paired by position up to the shorter one. Blank file entries are skipped, as
        // addTracks() skips them.
        for (int i = 0; i < files.length && i < types.length; i++)
        {
            if (files[i] != null && files[i].trim().length() > 0 &&
                    TrackType.fromString(types[i], files[i]) == TrackType.FEED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads to the end of the stream into memory. The caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Builds a playlist from the track arrays, expanding feed entries into their tracks.
     * build() may run on a worker thread and be cancelled from another one.
     */
    public static class PlaylistBuilder
    {
        /**
         * FINISHED is set even when build() was cancelled and returned null.
         */
        private enum BuildState
        {
            PENDING,
            RUNNING,
            FINISHED
        }

        /**
         * Per-feed limits in ms. A timeout fails only that feed, which is then left out.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 10000;
        private static final int READ_TIMEOUT_MILLIS = 15000;

        public String id;
        public StartReason source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String language;

        private String title;
        /**
         * Entries in the order added, with FEED entries still unexpanded.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Both are volatile because cancel() and the state checks may run on a different thread
         * from build().
         */
        private volatile BuildState state = BuildState.PENDING;
        private volatile boolean cancelled;

        /**
         * Leaves id and title null, so the built playlist matches no other through isSameAs().
         */
        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        // Adds one track per non-empty file entry
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Titles, descriptions and types are matched by the same index as files, even when
            // blank files are skipped. For example, files {"a.mp3", " ", "b.mp3"} with titles
            // {"A", "X"} give a.mp3 titled "A" and b.mp3 titled "", because there is no third
            // title. A missing type reaches TrackType.fromString as null.
            for (int i = 0; i < files.length; i++)
            {
                if (files[i] == null || files[i].trim().length() == 0)
                {
                    continue;
                }
                String trackTitle = (i < titles.length) ? titles[i] : "";
                String trackDescription = (i < descriptions.length) ? descriptions[i] : "";
                String type = (i < types.length) ? types[i] : null;
                // The stored file is trimmed, but fromString sees the raw entry.
                tracks.add(new AudioItem(files[i].trim(), trackTitle, trackDescription,
                        TrackType.fromString(type, files[i])));
            }
            return this;
        }

        /**
         * Returns the playlist, or null if cancelled. A feed that cannot be read is left out.
         */
        public Playlist build()
        {
            // Cancel is checked before each track and inside the feed parsers. A fetch already in
            // progress still runs to its end or its timeout.
            state = BuildState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (AudioItem track : tracks)
            {
                if (cancelled)
                {
                    break;
                }
                if (track.type == TrackType.FEED)
                {
                    // A feed that fails yields null and adds nothing. A readable feed with no
                    // playable entries also adds nothing.
                    List<AudioItem> feedTracks = readFeed(track.uri);
                    if (feedTracks != null)
                    {
                        items.addAll(feedTracks);
                    }
                }
                else
                {
                    items.add(track);
                }
            }
            state = BuildState.FINISHED;
            // A cancel at any point before this check, even after the last track, discards all the
            // work.
            if (cancelled)
            {
                return null;
            }
            // The new playlist has no current track, no folder and a playback position of 0.
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /**
         * May be called from any thread. The flag is never cleared, so any later build() on this
         * builder also returns null.
         */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isPending()
        {
            return state == BuildState.PENDING;
        }

        public boolean isRunning()
        {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        // The tracks listed by a feed (RSS/Atom, M3U or PLS), or null when it cannot be read
        private List<AudioItem> readFeed(String address)
        {
            try
            {
                URL url = new URL(address);
                byte[] content = fetch(url);
                // The text copy is used only for format detection and list parsing. The XML parser
                // gets the raw bytes, with no encoding named.
                String text = new String(content, "UTF-8");
                // A leading byte-order mark is dropped so that the first-character test and the
                // PLS header test see the real start.
                if (text.startsWith("\uFEFF"))
                {
                    text = text.substring(1);
                }
                List<AudioItem> feedTracks = new ArrayList<AudioItem>();
                // Content whose first non-blank character is '<' is read as RSS/Atom; anything
                // else is read as PLS or M3U.
                if (text.trim().startsWith("<"))
                {
                    parseXml(content, feedTracks);
                }
                else
                {
                    parseList(url, text, feedTracks);
                }
                return feedTracks;
            }
            catch (IOException | XmlPullParserException e)
            {
                // Any read or XML error drops the whole feed, including tracks parsed before the
                // error.
                return null;
            }
        }

        /**
         * Returns the whole body only for status 200. The stream and then the connection are
         * closed on every path.
         */
        private static byte[] fetch(URL url) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try
                {
                    return readAll(in);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        // RSS <item> (enclosure url, title, description) or Atom <entry> (enclosure link, title, summary)
        private void parseXml(byte[] content, List<AudioItem> feedTracks)
                throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(content), null);
            AudioItem track = null;
            // Stops early on cancel. The tracks found so far are returned, but build() then
            // discards them.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next())
            {
                // getName() is null for text events, so isEntry is true only on item and entry
                // tags.
                String name = parser.getName();
                boolean isEntry = "item".equals(name) || "entry".equals(name);
                if (event == XmlPullParser.START_TAG)
                {
                    if (isEntry)
                    {
                        // Each item or entry starts a new track. Title, description and link tags
                        // outside an entry are skipped, because track is null there.
                        track = new AudioItem("", "", "", TrackType.REMOTE);
                    }
                    else if (track != null && "title".equals(name))
                    {
                        // nextText() moves the parser to the matching end tag, so the loop resumes
                        // after the element.
                        track.title = parser.nextText().trim();
                    }
                    else if (track != null && ("description".equals(name) || "summary".equals(name)))
                    {
                        track.description = parser.nextText().trim();
                    }
                    else if (track != null && "enclosure".equals(name))
                    {
                        // A later enclosure in the same entry replaces an earlier one. A missing
                        // attribute keeps the value already there.
                        setUri(track, parser.getAttributeValue(null, "url"));
                    }
                    else if (track != null && "link".equals(name) &&
                            "enclosure".equals(parser.getAttributeValue(null, "rel")))
                    {
                        setUri(track, parser.getAttributeValue(null, "href"));
                    }
                }
                else if (event == XmlPullParser.END_TAG && isEntry && track != null)
                {
                    // Entries with no enclosure location are dropped.
                    if (track.uri.length() > 0)
                    {
                        feedTracks.add(track);
                    }
                    track = null;
                }
            }
        }

        private static void setUri(AudioItem track, String uri)
        {
            if (uri != null)
            {
                track.uri = uri.trim();
            }
        }

        // PLS ("[playlist]", then "FileN=" and "TitleN=") or M3U (one location per line, "#EXTINF:length,title"
        // before it)
        private void parseList(URL base, String text, List<AudioItem> feedTracks)
        {
            // The "[playlist]" header, in any letter case, selects PLS; otherwise the text is read
            // as M3U.
            boolean isPls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            Map<String, AudioItem> numbered = new HashMap<String, AudioItem>();
            String nextTitle = "";
            // Splitting on runs of CR and LF handles both line endings and drops blank lines.
            for (String line : text.split("[\r\n]+"))
            {
                if (cancelled)
                {
                    return;
                }
                line = line.trim();
                String lower = line.toLowerCase(Locale.US);
                // Position of the first '=', so a value may itself contain '='.
                int equals = line.indexOf('=');
                if (isPls)
                {
                    // "File2=song.mp3" gives the key "2", taken from between "file" and '='. A
                    // later "Title2=Song" finds that track by the same key and sets its title.
                    // Keys come from the lower-cased line while values come from the original, so
                    // values keep their case.
                    if (lower.startsWith("file") && equals > 0)
                    {
                        AudioItem track = newTrack(base, line.substring(equals + 1).trim(), "");
                        if (track != null)
                        {
                            numbered.put(lower.substring(4, equals), track);
                            // Tracks keep the order of their File lines, not their numbers. A
                            // Title line before its File line finds nothing and is lost.
                            feedTracks.add(track);
                        }
                    }
                    else if (lower.startsWith("title") && equals > 0)
                    {
                        AudioItem track = numbered.get(lower.substring(5, equals));
                        if (track != null)
                        {
                            track.title = line.substring(equals + 1).trim();
                        }
                    }
                }
                else if (lower.startsWith("#extinf"))
                {
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song" to the next
                    // location line only. A line with no comma gives an empty title.
                    int comma = line.indexOf(',');
                    nextTitle = (comma < 0) ? "" : line.substring(comma + 1).trim();
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    AudioItem track = newTrack(base, line, nextTitle);
                    if (track != null)
                    {
                        feedTracks.add(track);
                    }
                    // Reset even when the location was refused, so a title never carries over to a
                    // later track.
                    nextTitle = "";
                }
            }
        }

        // A remote track for an http(s) location (relative to the list's URL), else null
        private static AudioItem newTrack(URL base, String location, String trackTitle)
        {
            try
            {
                // A relative location resolves against the list's own URL, so a bare file name
                // points into the same directory. An absolute location replaces the base.
                URL url = new URL(base, location);
                // Only http and https locations become tracks; others, such as file:, give null.
                if ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
                {
                    return new AudioItem(url.toString(), trackTitle, "", TrackType.REMOTE);
                }
            }
            catch (MalformedURLException e)
            {
                // Not a location we can play
            }
            return null;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader
    {
        /**
         * States of one load or save. CANCELLED can be set at any time from outside, and the
         * finally blocks never overwrite it.
         */
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        // Set to CANCELLED from another thread to stop a load or save
        public volatile LoaderState state = LoaderState.PENDING;
        // Save time of the list, ms since the epoch
        public long timestamp;

        /**
         * Given to the constructor for save(), or filled by a successful load(). save() needs it
         * to be non-null.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, unusable content makes isFailed() true.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before starting returns at once and stays CANCELLED.
            if (isCancelled())
            {
                return;
            }
            state = LoaderState.RUNNING;
            // Stays FAILED unless parsing completes. An IOException such as FileNotFoundException
            // still reaches the caller after finally has recorded FAILED.
            LoaderState result = LoaderState.FAILED;
            try
            {
                byte[] content;
                InputStream in = context.openFileInput(filename);
                try
                {
                    content = readAll(in);
                }
                finally
                {
                    in.close();
                }
                // Returning here still runs finally, which leaves CANCELLED in place. The caller
                // sees it through isCancelled().
                if (isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(new String(content, "UTF-8"));
                // A missing items array, or an entry without uri, throws JSONException and makes
                // the load FAILED.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject entry = array.getJSONObject(i);
                    String uri = entry.getString("uri");
                    AudioItem item = new AudioItem(uri, entry.optString("title", ""),
                            entry.optString("description", ""),
                            TrackType.fromString(entry.optString("type", null), uri));
                    // Missing keys come back as null. save() leaves null fields out, because
                    // org.json put() removes a key whose value is null.
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.language = json.optString("language", null);
                loaded.folder = json.optString("folder", null);
                String source = json.optString("source", null);
                // An unknown source name makes valueOf throw IllegalArgumentException, which is
                // caught as unusable content.
                loaded.source = (source == null) ? null : StartReason.valueOf(source);
                // 0 when the file has no timestamp.
                timestamp = json.optLong("timestamp", 0);
                playlist = loaded;
                result = LoaderState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Unusable content: isFailed()
            }
            finally
            {
                // A cancel from another thread during the load takes precedence over the result,
                // even when playlist has already been replaced.
                if (state != LoaderState.CANCELLED)
                {
                    state = result;
                }
            }
        }

        // The loaded list, with no current track
        public Playlist toPlaylist(Context context)
        {
            // Returns the stored object itself. It is null before any successful load, unless one
            // was given to the constructor.
            return playlist;
        }

        /**
         * Writes the list with the current time to a temporary file, then renames it over the file, so that
         * a cancelled or failed save leaves the old file.
         */
        public void save(Context context, String filename) throws IOException
        {
            // Unlike load(), a cancelled save throws InterruptedIOException, so the caller cannot
            // mistake it for success.
            if (isCancelled())
            {
                throw new InterruptedIOException("Playlist save cancelled");
            }
            state = LoaderState.RUNNING;
            LoaderState result = LoaderState.FAILED;
            try
            {
                // The timestamp is set before writing and stays changed even if the save then
                // fails.
                timestamp = System.currentTimeMillis();
                byte[] content = toJson().toString().getBytes("UTF-8");
                // Written next to the target in the same private directory, replacing any .tmp
                // file left from an earlier run.
                String temporaryName = filename + ".tmp";
                OutputStream out = context.openFileOutput(temporaryName, Context.MODE_PRIVATE);
                try
                {
                    out.write(content);
                }
                finally
                {
                    out.close();
                }
                // openFileOutput() writes under getFilesDir(), so this rebuilds the path of the
                // file just written.
                File directory = context.getFilesDir();
                File temporary = new File(directory, temporaryName);
                // A cancel noticed after writing still discards the new content and keeps the old
                // file.
                if (isCancelled())
                {
                    temporary.delete();
                    throw new InterruptedIOException("Playlist save cancelled");
                }
                // If the rename fails, the temporary file is removed and the existing file keeps
                // its old content.
                if (!temporary.renameTo(new File(directory, filename)))
                {
                    temporary.delete();
                    throw new IOException("Cannot rename " + temporaryName + " to " + filename);
                }
                result = LoaderState.FINISHED;
            }
            catch (JSONException e)
            {
                // Wrapped so that callers deal with one exception type; finally still records
                // FAILED.
                throw new IOException(e);
            }
            finally
            {
                if (state != LoaderState.CANCELLED)
                {
                    state = result;
                }
            }
        }

        /**
         * Stores the identity, descriptive fields, folder and each item's fields. The current
         * index, the modes and the playback position are not stored. Types are stored by enum name
         * and read back through TrackType.fromString().
         */
        private JSONObject toJson() throws JSONException
        {
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                array.put(entry);
            }
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("folder", playlist.folder);
            json.put("source", (playlist.source == null) ? null : playlist.source.name());
            json.put("items", array);
            return json;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}
