/*
 * Smoke test: building a Phone launches MainActivity and opens the bridge, and one plugin call
 * must come back as a successful boolean.
 */
package com.solroria.ros;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndRoutesACallToRosPlugin() throws Exception {
        Phone phone = new Phone();

        String answer = phone.call("isPowerSaveModeEnabled", "[]");

        assertTrue(answer, answer.matches("OK (true|false)"));
    }
}
