package com.cysalio.saad.lamjarred.arabicsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands to its clients: it reaches the service itself. */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        // Weak, so a client keeping the binder does not keep the service alive; get() may return
        // null.
        this.serviceRef = new WeakReference<>(service);
    }
}
