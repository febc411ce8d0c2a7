package com.quavefen.rnaitdefaulter;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services used in this process. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder
    extends Binder
{
    final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service)
    {
        serviceReference = new WeakReference<Service>(service);
    }
}
