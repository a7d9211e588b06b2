package com.velnovel.android.mdm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, from its launcher icon, and follows each
 * screen it opens, printing the screen's texts and writing its screenshot under target/screens.
 * Run it with the command in the README; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() {
        Host host = new Host();
        host.show(host.launch());
        host.followAll(true);
        host.stop();
    }
}
