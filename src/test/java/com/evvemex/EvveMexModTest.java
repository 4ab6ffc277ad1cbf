package com.evvemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EvveMexModTest extends ServerHarness {

    /**
     * The test JVM runs with -Xmx4g; the heap-* executions in mod/pom.xml run this test again with
     * -Xmx3g, 2g and 1g and set evvemex.expect: mode, pause threshold, lite settings, and the
     * tickets that one straight glider gets from the first tick run.
     */
    @Test
    void startPicksTheModeFromTheHeapCeiling() {
        String[] expect = System.getProperty("evvemex.expect", "PREDICT 75 false 64").split(" ");
        assertNotNull(EvveMexMod.getInstance());
        assertEquals(expect[0] + " " + expect[1] + " " + expect[2],
                CONFIG.operatingMode + " " + CONFIG.memoryThresholdPercent + " " + CONFIG.liteMode);

        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        assertEquals(Integer.parseInt(expect[3]), tickets(world).size());
        assertTrue(run("evvemex").contains("Status: ENABLED [" + expect[0] + "]"));
    }
}
