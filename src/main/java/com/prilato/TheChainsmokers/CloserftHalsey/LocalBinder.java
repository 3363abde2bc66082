package com.prilato.TheChainsmokers.CloserftHalsey;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients in this process
 * read the service through serviceRef; the weak reference lets a destroyed service be collected
 * even while a client still holds the binder.
 */
public class LocalBinder<T> extends Binder
{
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service)
  {
    this.serviceRef = new WeakReference<T>(service);
  }
}
