/*
 * Stand-in for the obfuscated com.google.android.gms.dynamic.f of Google Play services
 * (play-services-basement): the listener told, through a(T), that a lifecycle delegate is ready.
 */
package com.google.android.gms.dynamic;

public interface f<T extends LifecycleDelegate> {
    void a(T delegate);
}
