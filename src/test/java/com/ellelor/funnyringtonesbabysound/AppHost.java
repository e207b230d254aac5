package com.ellelor.funnyringtonesbabysound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Android plays and Robolectric does not: it creates the app's services, hands their
 * binders to the app's binds, and runs the service starts the app makes.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    // The device's media store, where sounds set as ringtones are registered
    final MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AppHost()
    {
        // Mounted storage makes NetworkState.isCachingAllowed true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player must exist before the binds below can hand out its binder.
        SoundboardService player = service(SoundboardService.class);
        // Order matters: index 0 is this start action and index 1 is the cache service intent.
        bindOnly.add(new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START", null, app,
                SoundboardService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        bind(bindOnly.get(0), player);
        // The play action is bound but not listed in bindOnly, so its starts still reach the
        // service.
        bind(new Intent(player.getPlayAction(), null, app, SoundboardService.class), player);
        bind(bindOnly.get(1), service(AudioCacheService.class));
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass)
    {
        return (S) controller(serviceClass.getName()).get();
    }

    /**
     * Destroys a service as Android does after its last unbind; the next use creates a new instance.
     */
    void destroy(Class<? extends Service> serviceClass)
    {
        // The service must have been created first; otherwise remove returns null.
        services.remove(serviceClass.getName()).destroy();
    }

    private ServiceController<? extends Service> controller(String className)
    {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null)
        {
            try
            {
                // Only onCreate runs here. Starts come later, through run.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private void bind(Intent intent, Service service)
    {
        // The binder is taken now from this instance, so a service recreated after destroy is not
        // bound again.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Hands every service start the app made to its service, and what those start in turn, until all is idle.
     * Robolectric lists binds among the starts: an intent the app only binds, or binds right after starting
     * it, is not a start.
     */
    void run()
    {
        idle();
        Intent last = null;
        // Idling after each start lets the starts it makes join the queue before the next one is
        // read.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
        {
            // Skips a second listing of the same intent. filterEquals compares action, data, type,
            // component and categories but not extras.
            if (intent != last && bindOnly.stream().noneMatch(intent::filterEquals))
            {
                // Start ids count up across the whole host: 1, 2, 3 and so on.
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            last = intent;
        }
    }

    /**
     * Lets the services' worker threads and then the main thread finish what is queued.
     */
    void idle()
    {
        // Worker loopers run first, so what they post to the main thread is handled in the same
        // call.
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The media store of the device, as far as the app uses it: rows inserted, deleted by path, and their type.
     */
    public static class MediaRows extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Ids are 1-based positions, so the first insert gets id 1; getType subtracts 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            // The service deletes by path ("_data=?")
            int count = 0;
            for (int i = 0; i < rows.size(); i++)
            {
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA)))
                {
                    // Set to null rather than removed, so the ids of later rows stay valid.
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri)
        {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // A deleted row has no type.
            return (row == null) ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
