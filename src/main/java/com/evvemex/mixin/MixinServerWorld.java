package com.evvemex.mixin;

import com.evvemex.EvveMexMod;
import com.evvemex.core.ChunkLoadSmoother;
import com.evvemex.core.FlightPredictor;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Main mixin for hooking into the ServerWorld tick cycle.
 *
 * Uses round-robin player processing:
 * - Tracks current player index instead of iterating all each tick
 * - Rotates through players across ticks to balance load
 */
@Mixin(class_3218.class)
public abstract class MixinServerWorld {

    // Tick counter, reset once it reaches the configured tick interval
    @Unique
    private byte evveMex$tickCounter = 0;

    // Round-robin player index
    @Unique
    private short evveMex$playerOffset = 0;

    // Flags
    @Unique
    private boolean evveMex$serverSet = false;

    @Shadow
    public abstract MinecraftServer method_8503();

    @Shadow
    public abstract List<class_3222> method_18456();

    @Inject(method = "tick", at = @At("TAIL"))
    private void evveMex$onTickEnd(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        EvveMexMod.Config config = EvveMexMod.getConfig();
        if (!config.enabled) return;

        // Run only every tickInterval ticks
        if (++evveMex$tickCounter < config.tickInterval) return;
        // Reset on each run, so with tickInterval 4 the work runs on ticks 4, 8, 12.
        evveMex$tickCounter = 0;

        // One-time server registration
        if (!evveMex$serverSet) {
            MinecraftServer server = method_8503();
            // The flag is set only on success, so a null server is retried on the next run.
            if (server != null) {
                EvveMexMod.setServer(server);
                evveMex$serverSet = true;
            }
        }

        // The cast goes through Object because this mixin class is not itself typed as the target
        // class.
        class_3218 world = (class_3218) (Object) this;
        double currentMspt = FlightPredictor.getCurrentMspt();

        // MSPT throttle - disable when server is struggling
        if (currentMspt > config.msptDisableThreshold) return;

        switch (config.operatingMode) {
            case PREDICT -> evveMex$processPredictMode(config, world, currentMspt);
            case SMOOTH -> ChunkLoadSmoother.onTick(world);
            default -> {} // other modes - do nothing
        }
    }

    @Unique
    private void evveMex$processPredictMode(
            EvveMexMod.Config config,
            class_3218 world,
            double currentMspt) {

        List<class_3222> players = method_18456();
        int playerCount = players.size();
        if (playerCount == 0) return;

        // Cap players processed per tick
        int maxProcess = config.maxPlayersPerTick;
        int toProcess = playerCount <= maxProcess ? playerCount : maxProcess;

        // Round-robin: continue from where we left off
        int offset = evveMex$playerOffset;
        // The list may have shrunk since the last run, leaving the saved offset out of range.
        if (offset >= playerCount) offset = 0;

        // Players fail the check below still use up the cap.
        for (int i = 0; i < toProcess; i++) {
            class_3222 player = players.get(offset);
            if (player.method_6128()) {
                FlightPredictor.processPlayer(player, world, currentMspt);
            }
            // With 10 players, offset 8 and a cap of 4, this visits 8, 9, 0, 1 and the next run
            // starts at 2.
            if (++offset >= playerCount) offset = 0;
        }

        evveMex$playerOffset = (short) offset;
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void evveMex$onClose(CallbackInfo ci) {
        // Runs at HEAD, so cleanup happens before the world's own close logic.
        FlightPredictor.cleanupAll();
        // Cleared so the next tick registers the server again.
        evveMex$serverSet = false;
    }
}
