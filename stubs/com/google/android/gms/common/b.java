/*
 * Stand-in for Google Play services' GooglePlayServicesClient (shrunk names), which no registry
 * serves: its two callback interfaces. a_2: a() connected, b() disconnected; b_2: a(result) the
 * connection failed.
 */
package com.google.android.gms.common;

public final class b {
    public interface a_2 {
        void a();

        void b();
    }

    public interface b_2 {
        void a(ConnectionResult result);
    }
}
