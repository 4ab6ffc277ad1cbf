package com.evvemex;

import com.evvemex.command.EvveMexCommand;
import com.evvemex.compat.ModCompat;
import com.evvemex.core.TicketManagerHandler;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvveMex - Predictive chunk loading for elytra flight.
 * 
 * Features:
 * - PREDICT mode (≥3GB): Full predictive chunk loading
 * - SMOOTH mode (1.25-3GB): Rate-limited chunk queue for stability
 * - PASSIVE mode (<1.25GB): Monitoring only, no chunk interference
 * - Memory threshold protection
 * - Mod compatibility
 * - Lite mode for low-spec servers
 */
public class EvveMexMod implements DedicatedServerModInitializer {

    public static final String MOD_ID = "evvemex";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Static state shared with the rest of the mod; currentServer stays null until setServer is
     * called.
     */
    private static EvveMexMod INSTANCE;
    private static final Config CONFIG = new Config();
    private static MinecraftServer currentServer = null;

    @Override
    public void onInitializeServer() {
        INSTANCE = this;
        LOGGER.info("EvveMex initializing...");

        ModCompat.initialize();
        // Commands are registered before setup validation, so /evvemex and /eo exist even
        // when the mod disables itself below.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> {
                    EvveMexCommand.register(dispatcher);
                    LOGGER.info("Registered /evvemex and /eo commands");
                }
        );

        // Validate setup
        if (!TicketManagerHandler.validateSetup()) {
            // Returning here skips mode detection, so operatingMode and memoryThresholdPercent
            // keep their field defaults (PREDICT, 75).
            LOGGER.error("Failed to initialize TicketManagerHandler! Mod will be disabled.");
            CONFIG.enabled = false;
            return;
        }

        // Check mod compatibility
        if (ModCompat.shouldUseConservativeTickets()) {
            LOGGER.info("Conservative mode enabled for mod compatibility");
        }

        // Detect system memory and set operating mode
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // maxMemory is the JVM heap ceiling, not physical RAM. Example: -Xmx2G gives 2048MB, which
        // is below 3072 and at least 1280, so SMOOTH is chosen.
        if (maxMemoryMB >= CONFIG.predictModeMinMemoryMB) {
            // ≥3GB: Full PREDICT mode
            CONFIG.operatingMode = Config.Mode.PREDICT;
            LOGGER.info("PREDICT mode enabled ({}MB RAM >= {}MB)",
                    maxMemoryMB, CONFIG.predictModeMinMemoryMB);
        } else if (maxMemoryMB >= CONFIG.smoothModeMinMemoryMB) {
            // 1.25-3GB: SMOOTH mode (rate-limited)
            CONFIG.operatingMode = Config.Mode.SMOOTH;
            CONFIG.memoryThresholdPercent = 65; // More conservative
            LOGGER.info("SMOOTH mode enabled ({}MB RAM) - rate-limiting chunk loads", maxMemoryMB);
        } else {
            // <1.25GB: PASSIVE mode (monitoring only)
            CONFIG.operatingMode = Config.Mode.PASSIVE;
            CONFIG.memoryThresholdPercent = 50; // Very conservative
            LOGGER.warn("PASSIVE mode enabled ({}MB RAM < {}MB) - monitoring only, no chunk interference",
                    maxMemoryMB, CONFIG.smoothModeMinMemoryMB);
        }

        // Auto-enable lite mode on low-spec PREDICT servers
        if (CONFIG.operatingMode == Config.Mode.PREDICT && maxMemoryMB < 4096) {
            CONFIG.liteMode = true;
            LOGGER.info("Lite settings applied for PREDICT mode on {}MB server", maxMemoryMB);
        }

        LOGGER.info("EvveMex initialized. Mode: {}, Mem threshold: {}%",
                CONFIG.operatingMode, CONFIG.memoryThresholdPercent);
    }

    public static EvveMexMod getInstance() {
        return INSTANCE;
    }

    public static Config getConfig() {
        return CONFIG;
    }

    public static void setServer(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getServer() {
        return currentServer;
    }

    /**
     * One mutable instance, filled with field defaults and adjusted once during
     * onInitializeServer.
     */
    public static class Config {
        /**
         * volatile so a toggle made from the command handler is seen by threads that read it
         * afterwards.
         */
        public volatile boolean enabled = true;

        // Operating Mode (auto-detected based on RAM)
        public enum Mode {
            PREDICT,        // ≥3GB: Full predictive loading
            SMOOTH,         // 1.25-3GB: Rate-limited queue
            PASSIVE         // <1.25GB: Monitoring only
        }

        public Mode operatingMode = Mode.PREDICT;
        /**
         * Compared against heap MB at startup; this must stay above smoothModeMinMemoryMB or
         * SMOOTH can never be chosen.
         */
        public int predictModeMinMemoryMB = 3072;
        public int smoothModeMinMemoryMB = 1280;

        // Memory Protection (higher defaults, auto-adjusted per mode)
        public int memoryThresholdPercent = 75;

        // Smooth Mode Settings (rate-limiting)
        public int smoothModeChunksPerTick = 2;
        public int smoothModeMaxQueueSize = 32;

        // Lite Mode (lower settings for weak servers)
        public boolean liteMode = false;
        public int liteModeLookaheadChunks = 6;
        public int liteModeConeAngle = 30;
        public int liteModeMaxTickets = 32;

        // Cone Settings
        public int coneAngleDegrees = 45;
        public int maxLookaheadChunks = 12;
        public int minLookaheadChunks = 4;

        // Velocity Settings
        public double minVelocityThreshold = 0.5;
        public double highSpeedThreshold = 2.0;

        // Ticket Settings
        public int ticketTTL = 100;
        public int ticketLevel = 33;

        // Performance Settings
        public double msptReduceThreshold = 40.0;
        public double msptDisableThreshold = 50.0;
        public int tickInterval = 5;
        public int maxPlayersPerTick = 10;

        // Turn Handling
        public double turnAngleThreshold = 45.0;

        // Limits
        public int maxTicketsPerPlayer = 64;
        public boolean aggressiveCleanup = true;
    }
}
