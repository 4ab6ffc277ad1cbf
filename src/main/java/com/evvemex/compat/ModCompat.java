package com.evvemex.compat;

import com.evvemex.EvveMexMod;

import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod compatibility system that detects installed mods and adjusts optimizer behavior.
 * Recognizes performance, chunk management, dimension, world generation,
 * flight-related and server utility mods listed in {@link KnownMod}.
 */
public final class ModCompat {

    /** Known compatible mod IDs */
    public enum KnownMod {
        // Performance optimizers
        C2ME("c2me", "C2ME", CompatType.CHUNK_LOADING),
        LITHIUM("lithium", "Lithium", CompatType.OPTIMIZATION),
        STARLIGHT("starlight", "Starlight", CompatType.OPTIMIZATION),
        FERRITECORE("ferritecore", "FerriteCore", CompatType.OPTIMIZATION),
        KRYPTON("krypton", "Krypton", CompatType.OPTIMIZATION),
        MODERNFIX("modernfix", "ModernFix", CompatType.OPTIMIZATION),
        NOISIUM("noisium", "Noisium", CompatType.OPTIMIZATION),
        SODIUM("sodium", "Sodium", CompatType.CLIENT_ONLY),

        // Chunk management
        CHUNKY("chunky", "Chunky", CompatType.CHUNK_LOADING),
        CARPET("carpet", "Carpet", CompatType.SERVER_UTILITY),
        FTB_CHUNKS("ftbchunks", "FTB Chunks", CompatType.CHUNK_CLAIMING),

        // Dimension manipulation
        IMMERSIVE_PORTALS("immersive_portals", "Immersive Portals", CompatType.DIMENSION),
        DIMENSIONAL_DOORS("dimdoors", "Dimensional Doors", CompatType.DIMENSION),

        // World generation
        TERRALITH("terralith", "Terralith", CompatType.WORLDGEN),
        TECTONIC("tectonic", "Tectonic", CompatType.WORLDGEN),
        BETTER_END("betterend", "BetterEnd", CompatType.WORLDGEN),
        BETTER_NETHER("betternether", "BetterNether", CompatType.WORLDGEN),
        AETHER("aether", "The Aether", CompatType.WORLDGEN),
        TWILIGHT_FOREST("twilightforest", "Twilight Forest", CompatType.WORLDGEN),

        // Flight-related
        ORIGINS("origins", "Origins", CompatType.FLIGHT_MODIFIER),
        CREATE("create", "Create", CompatType.FLIGHT_MODIFIER),
        ELYTRA_SLOT("elytraslot", "Elytra Slot", CompatType.ELYTRA_MODIFIER),
        COLYTRA("colytra", "Colytra", CompatType.ELYTRA_MODIFIER),
        CAELUS("caelus", "Caelus API", CompatType.ELYTRA_MODIFIER),
        TRINKETS("trinkets", "Trinkets", CompatType.ELYTRA_MODIFIER),
        CURIOUS("curios", "Curios API", CompatType.ELYTRA_MODIFIER),

        // Server utilities
        SPARK("spark", "Spark", CompatType.SERVER_UTILITY),
        LEDGER("ledger", "Ledger", CompatType.SERVER_UTILITY);

        public final String modId;
        public final String displayName;
        public final CompatType type;

        KnownMod(String modId, String displayName, CompatType type) {
            this.modId = modId;
            this.displayName = displayName;
            this.type = type;
        }
    }

    public enum CompatType {
        CHUNK_LOADING,    // Mods that manage chunk loading/generation
        OPTIMIZATION,     // Performance optimization mods
        CLIENT_ONLY,      // Client-side only mods
        SERVER_UTILITY,   // Server admin/utility mods
        CHUNK_CLAIMING,   // Chunk protection/claiming mods
        DIMENSION,        // Dimension manipulation mods
        WORLDGEN,         // World generation mods
        FLIGHT_MODIFIER,  // Flight ability mods
        ELYTRA_MODIFIER   // Elytra modification mods
    }

    /**
     * Null until initialize() runs. Accessors that read this call ensureInitialized() first so it
     * is never read as null.
     */
    private static Set<KnownMod> detectedMods = null;
    private static boolean initialized = false;
    private static boolean useConservativeTickets = false;
    private static boolean hasAlternativeFlightMods = false;
    private static boolean hasChunkLoadingMod = false;
    private static boolean hasImmersivePortals = false;

    private ModCompat() {}

    /**
     * Initialize the compatibility system. Detects all installed mods.
     */
    public static void initialize() {
        // Repeat calls do nothing. Detection happens once, and flags are only ever set to true.
        if (initialized) return;
        // EnumSet iterates in declaration order, so detection and analysis follow the enum
        // listing.
        detectedMods = EnumSet.noneOf(KnownMod.class);

        FabricLoader loader = FabricLoader.getInstance();

        for (KnownMod mod : KnownMod.values()) {
            if (loader.isModLoaded(mod.modId)) {
                detectedMods.add(mod);
                EvveMexMod.LOGGER.info("Detected compatible mod: {}", mod.displayName);
            }
        }

        // Flags must be settled before the summary is logged, since the log reads them.
        analyzeCompatibility();
        initialized = true;

        // Log compatibility summary
        logCompatibilityStatus();
    }

    private static void analyzeCompatibility() {
        for (KnownMod mod : detectedMods) {
            switch (mod.type) {
                case CHUNK_LOADING -> {
                    hasChunkLoadingMod = true;
                    // Conservative tickets for chunk-loading mods other than C2ME and Chunky
                    if (mod != KnownMod.C2ME && mod != KnownMod.CHUNKY) {
                        useConservativeTickets = true;
                    }
                }
                // The switch has no default. OPTIMIZATION, CLIENT_ONLY, SERVER_UTILITY,
                // CHUNK_CLAIMING and WORLDGEN mods set no flag.
                case FLIGHT_MODIFIER, ELYTRA_MODIFIER -> hasAlternativeFlightMods = true;
                case DIMENSION -> {
                    // Only Immersive Portals affects tickets. Other DIMENSION mods, such as
                    // Dimensional Doors, leave all flags unchanged.
                    if (mod == KnownMod.IMMERSIVE_PORTALS) {
                        hasImmersivePortals = true;
                        useConservativeTickets = true;
                    }
                }
            }
        }
    }

    private static void logCompatibilityStatus() {
        EvveMexMod.LOGGER.info("=== EvveMex Mod Compatibility ===");
        EvveMexMod.LOGGER.info("Detected {} compatible mods", detectedMods.size());

        if (hasChunkLoadingMod) {
            EvveMexMod.LOGGER.info("Chunk loading mod detected - using compatible ticket system");
        }
        if (hasAlternativeFlightMods) {
            EvveMexMod.LOGGER.info("Flight modifier mods detected - extended flight detection enabled");
        }
        if (hasImmersivePortals) {
            EvveMexMod.LOGGER.info("Immersive Portals detected - using conservative chunk tickets");
        }
        if (useConservativeTickets) {
            EvveMexMod.LOGGER.info("Conservative ticket mode: ON (reduces ticket TTL, limits concurrent tickets)");
        }
        EvveMexMod.LOGGER.info("=========================================");
    }

    /**
     * Check if a specific mod is loaded.
     */
    public static boolean isModLoaded(KnownMod mod) {
        ensureInitialized();
        return detectedMods.contains(mod);
    }

    /**
     * Check if a specific mod is loaded (by string ID).
     */
    public static boolean isModLoaded(String modId) {
        // Asks the loader directly. It works for ids outside KnownMod and does not trigger
        // initialization.
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    /**
     * Should use conservative ticket TTL?
     */
    public static boolean shouldUseConservativeTickets() {
        ensureInitialized();
        return useConservativeTickets;
    }

    /**
     * Should use extended flight detection?
     */
    public static boolean hasAlternativeFlightMods() {
        ensureInitialized();
        return hasAlternativeFlightMods;
    }

    /**
     * Is a chunk loading mod present?
     */
    public static boolean hasChunkLoadingMod() {
        ensureInitialized();
        return hasChunkLoadingMod;
    }

    /**
     * Is Immersive Portals loaded? (special case for dimension handling)
     */
    public static boolean hasImmersivePortals() {
        ensureInitialized();
        return hasImmersivePortals;
    }

    /**
     * Get the effective ticket TTL, adjusted for mod compatibility.
     */
    public static int getEffectiveTicketTTL(int baseTTL) {
        // Reads the flag without ensureInitialized(), so before initialization the base value is
        // returned unchanged.
        if (useConservativeTickets) {
            // Shorter TTL to reduce contention
            return Math.max(40, (int)(baseTTL * 0.6));
        }
        return baseTTL;
    }

    /**
     * Get the effective max ticket count, adjusted for mod compatibility.
     */
    public static int getEffectiveMaxTickets(int baseMax) {
        if (useConservativeTickets) {
            // Truncates, with a floor of 32. For example, 100 becomes 75, and 40 becomes 30, which
            // is raised to 32. A base below 32 is raised to 32.
            return Math.max(32, (int)(baseMax * 0.75));
        }
        return baseMax;
    }

    /**
     * Get the set of detected mods.
     */
    public static Set<KnownMod> getDetectedMods() {
        ensureInitialized();
        // Callers get a copy and cannot change the internal set. Copying from an EnumSet also
        // works when the set is empty.
        return EnumSet.copyOf(detectedMods);
    }

    private static void ensureInitialized() {
        if (!initialized) {
            initialize();
        }
    }
}
