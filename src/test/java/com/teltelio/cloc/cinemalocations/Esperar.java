/*
 * Polls a condition on the test thread. Each round first idles Robolectric's main looper, so
 * posted callbacks and the results of finished background tasks are delivered. It then tests the
 * condition, sleeps 10 ms between rounds and fails once 30 seconds have passed.
 */
package com.teltelio.cloc.cinemalocations;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper until the condition holds, as the app's background tasks answer. */
final class Esperar {
    interface Condicion {
        boolean cumple() throws Exception;
    }

    static void hasta(Condicion condicion) throws Exception {
        long limite = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.cumple()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("the condition did not hold in time");
            }
            Thread.sleep(10);
        }
    }
}
