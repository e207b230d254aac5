package com.ellelor.funnyringtonesbabysound;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder returned by the app's bound services. Clients in the same process call the
 * service directly through {@link #serviceRef}.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    // Weak, so a binder held by a client does not keep the service alive
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
