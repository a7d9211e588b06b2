package com.velnovel.android.mdm.util;

/**
 * Told when the engine's database has been rewritten, for example for a new SIM (code 4) or a
 * non-SIM operator (code 5).
 */
public interface UpdateCallback
{
    void onUpdate(int code);
}
