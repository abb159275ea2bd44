package org.welvivik.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host here, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test public void run() {
        System.out.println("Экран: " + WelviVikTest.screen(WelviVikTest.launch()));
    }
}
