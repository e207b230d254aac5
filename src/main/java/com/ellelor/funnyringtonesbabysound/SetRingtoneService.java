/*
 * Turns one sound into the device's default ringtone, notification or alarm sound. onHandleIntent
 * reads the item, its asset folder and a RingtoneManager type, maps the type to a public storage
 * directory and calls setSound. setSound copies the sound there, replaces its media store row and
 * makes the inserted row the default of that type. Each request ends with one broadcast,
 * RINGTONE_SET on success or ERROR otherwise, and IntentService handles requests one at a time on
 * a worker thread.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that copies a sound to shared storage, registers it with the media store
 * and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.ellelor.funnyringtonesbabysound.SetRingtoneService.";

    // Extras received
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // Broadcasts sent
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives 0, which matches no RingtoneManager type, so directoryFor returns
        // null and the request ends in the error broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        boolean done = false;
        String directory = directoryFor(type);
        // Live streams, a missing item and an unknown type are never copied; done stays false.
        if (item != null && !item.type.isLiveStream() && directory != null)
        {
            try
            {
                done = setSound(item, folder, type, directory);
            }
            catch (IOException | SecurityException e)
            {
                // Copy and media store failures, and a SecurityException from setting the default
                // without permission, become the error broadcast.
                done = false;
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Returns the public directory for a RingtoneManager type, or null for an unknown type.
     */
    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the item to the public directory, registers the file and sets it as the default sound.
     * @return true on success
     */
    private boolean setSound(AudioItem item, String folder, int type, String directory) throws IOException
    {
        // Assets keep the file name of their relative path, so sounds/laugh.mp3 gives laugh.mp3;
        // other items use the last path segment of their address, which is null when it has no
        // path.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);

        // 1. Copy the sound, overwriting any older copy
        InputStream in;
        // Assets are opened under the folder extra when it is non-empty, so folder sounds with uri
        // laugh.mp3 opens sounds/laugh.mp3; other items are read from their address as a URL.
        if (item.isAsset())
        {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        else
        {
            in = new URL(item.uri).openStream();
        }
        // Nested finally blocks close the output and then the input even when reading or writing
        // throws.
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        // 2. Register it with the media store, replacing any row for the same path
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Deleting rows with the same DATA path first keeps repeated calls for one sound from
        // leaving duplicate entries.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        // The extension is lowercased with a fixed locale, so Laugh.MP3 gives mp3 on any device; a
        // name without a dot gives an empty extension.
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null)
        {
            // Fallback when the platform map knows no type: wav files get audio/x-wav, everything
            // else audio/mpeg.
            mimeType = "wav".equals(extension) ? "audio/x-wav" : "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // insert returns null when the row could not be added; the default is then left unchanged.
        Uri inserted = resolver.insert(contentUri, values);
        if (inserted == null)
        {
            return false;
        }

        // 3. Make it the default sound of its type (needs WRITE_SETTINGS)
        RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
        // True only once the file is copied, registered and set as the default.
        return true;
    }
}
