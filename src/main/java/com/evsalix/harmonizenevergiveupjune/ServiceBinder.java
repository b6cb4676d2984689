package com.evsalix.harmonizenevergiveupjune;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service within the process. The reference is weak so that a client
 * holding the binder does not keep a destroyed service alive.
 */
final class ServiceBinder<T> extends Binder {
  final WeakReference<T> serviceRef;

  ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
