package com.ellelor.funnyringtonesbabysound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Android plays and Robolectric does not: it creates the app's services, hands their
 * binders to the app's binds, and runs the service starts the app makes.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost()
    {
        SoundboardService player = service(SoundboardService.class);
        bind(new Intent("com.ellelor.funnyringtonesbabysound.soundboard.action.START", null, app,
                SoundboardService.class), player);
        bind(new Intent(player.getPlayAction(), null, app, SoundboardService.class), player);
        bind(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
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
        services.remove(serviceClass.getName()).destroy();
    }

    private ServiceController<? extends Service> controller(String className)
    {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null)
        {
            try
            {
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Hands every service start the app made to its service, and what those start in turn, until all is idle.
     */
    void run()
    {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle())
        {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Lets the services' worker threads and then the main thread finish what is queued.
     */
    void idle()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper())
            {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
