package com.evvemex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.ServerHarness;

import org.junit.jupiter.api.Test;

class ModCompatTest extends ServerHarness {

    /**
     * The flight-mods and chunk-mods executions in mod/pom.xml put test mods (src/test/mods) on the
     * class path and set evvemex.compat: mods detected, conservative tickets, alternative flight,
     * chunk-loading mod, Immersive Portals, then the effective ticket TTL for 100 and cap for 64.
     */
    @Test
    void flagsFollowTheKindsOfModsFound() {
        assertEquals(System.getProperty("evvemex.compat", "0 false false false false 100 64"),
                ModCompat.getDetectedMods().size() + " " + ModCompat.shouldUseConservativeTickets()
                        + " " + ModCompat.hasAlternativeFlightMods() + " " + ModCompat.hasChunkLoadingMod()
                        + " " + ModCompat.hasImmersivePortals() + " " + ModCompat.getEffectiveTicketTTL(100)
                        + " " + ModCompat.getEffectiveMaxTickets(64));
        assertTrue(ModCompat.isModLoaded("evvemex"));
        assertFalse(ModCompat.isModLoaded("sodium"));
    }
}
