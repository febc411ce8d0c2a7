package com.quavefen.rnaitdefaulter;

import android.app.Service;

/**
 * A ServiceBinder typed by the service it holds.
 */
public class AudioServiceBinder<T extends Service>
    extends ServiceBinder
{
    public AudioServiceBinder(T service)
    {
        super(service);
    }
}
