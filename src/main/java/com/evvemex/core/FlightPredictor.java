/*
 * Predicts where a flying player is heading and requests chunk tickets ahead of them.
 * processPlayer checks config, heap use, flight state, speed and tick time. It then derives a
 * lookahead and a cone half-angle that narrows during long straight flight, and fills a per-thread
 * scratch set with packed chunk coordinates inside the cone. Tickets go through
 * TicketManagerHandler only for chunks that are neither tracked nor loaded. A PlayerFlightState
 * per player keeps the previous velocity, position and ticketed chunks between calls, so each
 * check compares against the last processed call.
 */
package com.evvemex.core;

import com.evvemex.EvveMexMod;
import com.evvemex.compat.FlightDetector;
import com.evvemex.compat.ModCompat;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.server.MinecraftServer;

public class FlightPredictor {
    
    /**
     * Built once at class load, so the TTL reflects the config and ModCompat at that moment; later
     * config changes do not alter it.
     */
    public static final class_3230<class_1923> ELYTRA_TICKET =
            class_3230.method_20628("evvemex", Comparator.comparingLong(class_1923::method_8324), ModCompat.getEffectiveTicketTTL(EvveMexMod.getConfig().ticketTTL));
    
    /**
     * Keyed by player UUID. Entries are created lazily in processPlayer and removed by the cleanup
     * methods.
     */
    private static final ConcurrentHashMap<UUID, PlayerFlightState> playerStates = 
            new ConcurrentHashMap<>(32, 0.75f, 2);
    
    /**
     * Whole degrees 0 to 90; both readers clamp their index into that range first.
     */
    private static final double[] COS_TABLE = new double[91];
    private static final double[] TAN_TABLE = new double[91];
    static {
        for (int i = 0; i <= 90; i++) {
            double rad = Math.toRadians(i);
            COS_TABLE[i] = Math.cos(rad);
            TAN_TABLE[i] = Math.tan(rad);
        }
    }
    
    /**
     * Reused for 50 ms after each recomputation in getCurrentMspt; the memory reading below is
     * reused for 500 ms.
     */
    private static volatile double cachedMspt = 0.0;
    private static volatile long msptCacheTime = 0L;
    private static final long MSPT_CACHE_TTL_NS = 50_000_000L;
    
    private static volatile int cachedMemoryPercent = 0;
    private static volatile long memCacheTime = 0L;
    private static final long MEM_CACHE_TTL_NS = 500_000_000L;
    
    
    /**
     * Avoids allocating a set per call; contents last only until the next processPlayer call on
     * the same thread.
     */
    private static final ThreadLocal<LongOpenHashSet> SCRATCH_SET = 
            ThreadLocal.withInitial(() -> new LongOpenHashSet(128));
    
    /**
     * Distances in blocks of horizontal travel: under 64 the cone keeps full width, from 256 it is
     * pinned at MIN_CONE_ANGLE, and in between it narrows linearly.
     */
    private static final double STRAIGHT_FLIGHT_DISTANCE_THRESHOLD = 64.0;
    private static final double STRAIGHT_FLIGHT_MAX_DISTANCE = 256.0;
    /**
     * Compared with the squared cosine between headings, so headings within roughly 4 degrees
     * (cosine about 0.9975) count as straight.
     */
    private static final double DIRECTION_TOLERANCE_COS_SQ = 0.995;
    private static final int MIN_CONE_ANGLE = 5;
    
    /**
     * Mutable per-player state with no synchronization of its own; velocities and positions are
     * horizontal only.
     */
    public static class PlayerFlightState {
        public double lastVelX, lastVelZ;
        public double lastPosX, lastPosZ;
        public long lastProcessedTick = 0;
        
        /**
         * Packed chunk longs this predictor ticketed that were inside the latest cone, used to
         * avoid re-adding the same tickets.
         */
        public final LongOpenHashSet activeTickets = new LongOpenHashSet(64);
        
        public double straightFlightDistance = 0.0;
        public double straightFlightDirX = 0.0, straightFlightDirZ = 0.0;
        public long straightFlightStartTick = 0;
        
        public void clear() {
            activeTickets.clear();
            lastVelX = lastVelZ = 0.0;
            resetStraightFlight();
        }
        
        public void resetStraightFlight() {
            straightFlightDistance = 0.0;
            straightFlightDirX = 0.0;
            straightFlightDirZ = 0.0;
            straightFlightStartTick = 0;
        }
        
        /**
         * Zero before the first processed call, which makes the turn check return false.
         */
        public double lastSpeedSq() {
            return lastVelX * lastVelX + lastVelZ * lastVelZ;
        }
    }
    
    /**
     * Returns the number of tickets newly added this call; every early exit returns 0.
     */
    public static int processPlayer(class_3222 player, class_3218 world, double currentMspt) {
        var config = EvveMexMod.getConfig();
        
        if (!config.enabled) return 0;
        
        int memPercent = getMemoryPercent();
        if (memPercent > config.memoryThresholdPercent) {
            return 0;
        }
        
        // Dropping the stored state means a later flight starts with fresh velocity and
        // straight-flight history.
        if (!FlightDetector.isInPredictableFlightState(player)) {
            UUID playerId = player.method_5667();
            if (playerStates.containsKey(playerId)) {
                cleanupPlayerTickets(playerId);
            }
            return 0;
        }
        
        class_243 velocity = player.method_18798();
        double velX = velocity.field_1352;
        double velZ = velocity.field_1350;
        
        double speedSq = velX * velX + velZ * velZ;
        if (speedSq < config.minVelocityThreshold * config.minVelocityThreshold) {
            return 0;
        }
        
        double speed = fastSqrt(speedSq);
        
        int lookaheadDistance = calculateDynamicLookahead(currentMspt, speed, config);
        // Only reached above msptDisableThreshold, or when minLookaheadChunks is 0 or less,
        // because calculateDynamicLookahead clamps up to that minimum.
        if (lookaheadDistance <= 0) return 0;
        
        UUID playerId = player.method_5667();
        PlayerFlightState state = playerStates.computeIfAbsent(playerId, k -> new PlayerFlightState());
        
        double invSpeed = 1.0 / speed;
        double dirX = velX * invSpeed;
        double dirZ = velZ * invSpeed;
        boolean directionChanged = false;
        
        // With aggressiveCleanup, a sharp turn forgets tracked chunks and straight-flight
        // progress, so the new heading is ticketed afresh and the cone reopens to full width.
        if (config.aggressiveCleanup && hasSignificantDirectionChangeFast(state, velX, velZ, config)) {
            state.activeTickets.clear();
            state.resetStraightFlight();
            directionChanged = true;
        }
        
        int effectiveConeAngle, effectiveMaxTickets, effectiveLookahead;
        
        if (config.liteMode) {
            effectiveConeAngle = config.liteModeConeAngle;
            effectiveMaxTickets = config.liteModeMaxTickets;
            effectiveLookahead = Math.min(lookaheadDistance, config.liteModeLookaheadChunks);
        } else {
            effectiveConeAngle = config.coneAngleDegrees;
            effectiveMaxTickets = config.maxTicketsPerPlayer;
            effectiveLookahead = lookaheadDistance;
        }
        
        // Must run before lastPosX/lastPosZ are overwritten below, since it measures distance
        // travelled since the previous call from them.
        effectiveConeAngle = updateStraightFlightAndGetConeAngle(
            state, player, dirX, dirZ, speed, effectiveConeAngle, 
            directionChanged, world.method_8510()
        );
        
        LongOpenHashSet targetChunks = SCRATCH_SET.get();
        targetChunks.clear();
        
        int compatMaxTickets = ModCompat.getEffectiveMaxTickets(effectiveMaxTickets);
        
        double flightMultiplier = FlightDetector.getFlightSpeedMultiplier(player);
        // Rounded up: 6 chunks with multiplier 1.25 gives ceil(7.5) = 8.
        int adjustedLookahead = (int)Math.ceil(effectiveLookahead * flightMultiplier);
        
        calculateConeChunksFast(player.method_23317(), player.method_23321(), velX, velZ, speedSq,
            adjustedLookahead, effectiveConeAngle, compatMaxTickets, targetChunks);
        
        int ticketsIssued = 0;
        int ticketLevel = config.ticketLevel;
        class_3215 chunkManager = world.method_14178();
        
        
        LongIterator iterator = targetChunks.iterator();
        
        while (iterator.hasNext()) {
            long chunkLong = iterator.nextLong();
            
            if (!state.activeTickets.contains(chunkLong)) {
                int chunkX = class_1923.method_8325(chunkLong);
                int chunkZ = class_1923.method_8332(chunkLong);
                // Already loaded chunks need no ticket
                if (chunkManager.method_12123(chunkX, chunkZ)) {
                    continue;
                }
                
                class_1923 pos = new class_1923(chunkLong);
                // Tracked and counted only on success, so the set matches tickets actually
                // requested.
                if (TicketManagerHandler.addTicket(world, ELYTRA_TICKET, pos, ticketLevel, pos)) {
                    state.activeTickets.add(chunkLong);
                    ticketsIssued++;
                }
            }
        }
        
        // Saved so the next call's turn and distance checks compare against this call.
        state.lastVelX = velX;
        state.lastVelZ = velZ;
        state.lastPosX = player.method_23317();
        state.lastPosZ = player.method_23321();
        state.lastProcessedTick = world.method_8510();
        
        // Stop tracking chunks that have left the prediction cone
        if (!state.activeTickets.isEmpty()) {
            // Done before returning because targetChunks is the shared scratch set the next call
            // on this thread clears.
            state.activeTickets.removeIf(chunkLong -> !targetChunks.contains(chunkLong));
        }
        
        return ticketsIssued;
    }
    
    /**
     * Returns the cone half-angle and maintains the run fields. A turn just detected, no run yet
     * (start tick 0), or a heading outside the tolerance of the run's starting direction restarts
     * the run and returns maxConeAngle. The run direction stays fixed, so slow drift adding up
     * past about 4 degrees also restarts it. Example: maxConeAngle 30, 160 blocks travelled:
     * progress = 96/192 = 0.5, angle = (int)(30 - 0.5*25) = 17.
     */
    private static int updateStraightFlightAndGetConeAngle(
            PlayerFlightState state, class_3222 player, double dirX, double dirZ,
            double speed, int maxConeAngle, boolean justChangedDirection, long currentTick) {
        
        if (justChangedDirection) {
            state.straightFlightDirX = dirX;
            state.straightFlightDirZ = dirZ;
            state.straightFlightDistance = 0.0;
            state.straightFlightStartTick = currentTick;
            return maxConeAngle;
        }
        
        if (state.straightFlightStartTick == 0) {
            state.straightFlightDirX = dirX;
            state.straightFlightDirZ = dirZ;
            state.straightFlightDistance = 0.0;
            state.straightFlightStartTick = currentTick;
            return maxConeAngle;
        }
        
        double dot = state.straightFlightDirX * dirX + state.straightFlightDirZ * dirZ;
        double dotSq = dot * dot;
        
        // dot > 0 rejects the reverse heading, whose squared cosine would also pass.
        if (dot > 0 && dotSq >= DIRECTION_TOLERANCE_COS_SQ) {
            double dx = player.method_23317() - state.lastPosX;
            double dz = player.method_23321() - state.lastPosZ;
            double distanceTraveled = Math.sqrt(dx * dx + dz * dz);
            
            state.straightFlightDistance += distanceTraveled;
            
            // Narrow the cone linearly the longer the player keeps a straight course
            if (state.straightFlightDistance < STRAIGHT_FLIGHT_DISTANCE_THRESHOLD) {
                return maxConeAngle;
            } else if (state.straightFlightDistance >= STRAIGHT_FLIGHT_MAX_DISTANCE) {
                return MIN_CONE_ANGLE;
            } else {
                double progress = (state.straightFlightDistance - STRAIGHT_FLIGHT_DISTANCE_THRESHOLD) / 
                                 (STRAIGHT_FLIGHT_MAX_DISTANCE - STRAIGHT_FLIGHT_DISTANCE_THRESHOLD);
                int narrowedAngle = (int)(maxConeAngle - progress * (maxConeAngle - MIN_CONE_ANGLE));
                // From 64 blocks on, a configured angle below 5 is raised to 5.
                return Math.max(MIN_CONE_ANGLE, narrowedAngle);
            }
        } else {
            state.straightFlightDirX = dirX;
            state.straightFlightDirZ = dirZ;
            state.straightFlightDistance = 0.0;
            state.straightFlightStartTick = currentTick;
            return maxConeAngle;
        }
    }
    
    private static double fastSqrt(double x) {
        return Math.sqrt(x);
    }
    
    /**
     * Scales maxLookaheadChunks down linearly between the reduce and disable tick-time thresholds,
     * multiplies by 1.5 above highSpeedThreshold, then clamps to
     * minLookaheadChunks..2*maxLookaheadChunks. Example: max 8, reduce 30, disable 50, 40 ms gives
     * factor 0.5 and 4 chunks; at high speed (int)(4*1.5) = 6.
     */
    private static int calculateDynamicLookahead(double currentMspt, double speed, 
            EvveMexMod.Config config) {
        if (currentMspt > config.msptDisableThreshold) return 0;
        
        int baseLookahead = config.maxLookaheadChunks;
        
        if (currentMspt > config.msptReduceThreshold) {
            double reductionFactor = 1.0 - ((currentMspt - config.msptReduceThreshold) / 
                (config.msptDisableThreshold - config.msptReduceThreshold));
            baseLookahead = (int)(baseLookahead * reductionFactor);
        }
        
        if (speed > config.highSpeedThreshold) {
            baseLookahead = (int) (baseLookahead * 1.5);
        }
        
        return Math.max(config.minLookaheadChunks, Math.min(baseLookahead, config.maxLookaheadChunks * 2));
    }
    
    /**
     * True when the heading turned more than turnAngleThreshold degrees (clamped 0..90). Near-zero
     * previous or current speed never counts; a negative dot (over 90 degrees) always does.
     * Otherwise squared cosines are compared: threshold 45 gives 0.5, and a 60-degree turn (0.25)
     * counts.
     */
    private static boolean hasSignificantDirectionChangeFast(PlayerFlightState state, 
            double velX, double velZ, EvveMexMod.Config config) {
        double lastSpeedSq = state.lastSpeedSq();
        if (lastSpeedSq < 0.0001) return false;
        
        double currentSpeedSq = velX * velX + velZ * velZ;
        if (currentSpeedSq < 0.0001) return false;
        
        double dot = state.lastVelX * velX + state.lastVelZ * velZ;
        double dotSq = dot * dot;
        double lenProduct = lastSpeedSq * currentSpeedSq;
        
        int angleDeg = Math.min(90, Math.max(0, (int)config.turnAngleThreshold));
        double cosThreshold = COS_TABLE[angleDeg];
        double cosThresholdSq = cosThreshold * cosThreshold;
        
        if (dot < 0) return true;
        
        
        return (dotSq / lenProduct) < cosThresholdSq;
    }
    
    /**
     * Treats coneAngleDegrees as the half-angle each side of the heading. Steps one chunk at a
     * time along the heading, sampling the axis chunk and ceil(distance*tan) chunks per side along
     * the perpendicular; e.g. half-angle 30 at distance 4 samples 3 per side. Nearer steps fill
     * first, so maxChunks cuts off the farthest.
     */
    private static void calculateConeChunksFast(double playerX, double playerZ,
            double velX, double velZ, double speedSq,
            int lookaheadChunks, int coneAngleDegrees, int maxChunks,
            LongOpenHashSet output) {
        
        // Floor first so negative positions round down: x = -0.5 gives -1 >> 4 = -1.
        int playerChunkX = ((int) Math.floor(playerX)) >> 4;
        int playerChunkZ = ((int) Math.floor(playerZ)) >> 4;
        
        double invSpeed = 1.0 / Math.sqrt(speedSq);
        double dirX = velX * invSpeed;
        double dirZ = velZ * invSpeed;
        
        double perpX = -dirZ;
        double perpZ = dirX;
        
        int angleIdx = Math.min(90, Math.max(0, coneAngleDegrees));
        double tanHalfAngle = TAN_TABLE[angleIdx];
        double cosHalfAngle = COS_TABLE[angleIdx];
        double cosHalfAngleSq = cosHalfAngle * cosHalfAngle;
        
        for (int distance = 1; distance <= lookaheadChunks && output.size() < maxChunks; distance++) {
            double centerX = playerChunkX + dirX * distance;
            double centerZ = playerChunkZ + dirZ * distance;
            int widthChunks = (int) Math.ceil(distance * tanHalfAngle);
            
            addChunkIfInCone(output, (int) Math.floor(centerX), (int) Math.floor(centerZ), 
                playerChunkX, playerChunkZ, dirX, dirZ, cosHalfAngleSq, maxChunks);
            
            for (int w = 1; w <= widthChunks && output.size() < maxChunks; w++) {
                int cx1 = (int) Math.floor(centerX + perpX * w);
                int cz1 = (int) Math.floor(centerZ + perpZ * w);
                int cx2 = (int) Math.floor(centerX - perpX * w);
                int cz2 = (int) Math.floor(centerZ - perpZ * w);
                
                addChunkIfInCone(output, cx1, cz1, playerChunkX, playerChunkZ, dirX, dirZ, cosHalfAngleSq, maxChunks);
                addChunkIfInCone(output, cx2, cz2, playerChunkX, playerChunkZ, dirX, dirZ, cosHalfAngleSq, maxChunks);
            }
        }
    }
    
    /**
     * Keeps a chunk ahead of the player within the half-angle, tested as dot² >= cos²·distance²
     * without a square root. The player's own chunk has dot 0 and is always skipped; duplicate
     * samples collapse in the set.
     */
    private static void addChunkIfInCone(LongOpenHashSet output, int chunkX, int chunkZ,
            int playerChunkX, int playerChunkZ, double dirX, double dirZ,
            double cosHalfAngleSq, int maxChunks) {
        if (output.size() >= maxChunks) return;
        
        double relX = chunkX - playerChunkX;
        double relZ = chunkZ - playerChunkZ;
        
        double dot = relX * dirX + relZ * dirZ;
        if (dot <= 0) return;
        
        double distSq = relX * relX + relZ * relZ;
        if (distSq < 0.001) return;
        
        double dotSq = dot * dot;
        if (dotSq >= cosHalfAngleSq * distSq) {
            output.add(class_1923.method_8331(chunkX, chunkZ));
        }
    }
    
    /**
     * Calling it for a player with no state does nothing.
     */
    public static void cleanupPlayerTickets(UUID playerId) {
        PlayerFlightState state = playerStates.remove(playerId);
        if (state != null) {
            state.clear();
        }
    }
    
    public static void cleanupAll() {
        playerStates.clear();
        cachedMspt = 0.0;
        msptCacheTime = 0;
    }
    
    /**
     * Averages up to the first 20 tick-time entries, four per step plus a remainder loop (20
     * samples: five steps; 6 samples: one step and two leftovers), dividing the long average by
     * 1,000,000. Returns 0.0 uncached with no server or samples.
     */
    public static double getCurrentMspt() {
        long now = System.nanoTime();
        if (now - msptCacheTime < MSPT_CACHE_TTL_NS) {
            return cachedMspt;
        }
        
        MinecraftServer server = EvveMexMod.getServer();
        if (server == null) return 0.0;
        
        long[] tickTimes = server.method_54835();
        if (tickTimes == null || tickTimes.length == 0) return 0.0;
        
        int samples = Math.min(20, tickTimes.length);
        long sum = 0;
        
        int i = 0;
        for (int limit = samples - 3; i < limit; i += 4) {
            sum += tickTimes[i]     + tickTimes[i + 1]
                 + tickTimes[i + 2] + tickTimes[i + 3];
        }
        for (; i < samples; i++) {
            sum += tickTimes[i];
        }
        
        cachedMspt = (sum / samples) / 1_000_000.0;
        msptCacheTime = now;
        return cachedMspt;
    }
    
    /**
     * Multiplies before dividing to keep integer precision: 3 GiB used of 4 GiB max gives 75.
     */
    public static int getMemoryPercent() {
        long now = System.nanoTime();
        if (now - memCacheTime < MEM_CACHE_TTL_NS) {
            return cachedMemoryPercent;
        }
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        cachedMemoryPercent = (int) ((used * 100L) / max);
        memCacheTime = now;
        return cachedMemoryPercent;
    }
    
    public static int getActivePlayerCount() {
        return playerStates.size();
    }
    
    public static int getTotalActiveTickets() {
        int total = 0;
        for (PlayerFlightState state : playerStates.values()) {
            total += state.activeTickets.size();
        }
        return total;
    }
    
    /**
     * -1.0 marks a player with no state, distinct from a zero-length run.
     */
    public static double getStraightFlightDistance(UUID playerId) {
        PlayerFlightState state = playerStates.get(playerId);
        return state != null ? state.straightFlightDistance : -1.0;
    }
    
    /**
     * Arrays hold distance, angle and tracked count. The angle is recomputed from full-mode
     * coneAngleDegrees, so it ignores lite mode.
     */
    public static Map<UUID, double[]> getDebugInfo() {
        Map<UUID, double[]> info = new HashMap<>();
        int maxAngle = EvveMexMod.getConfig().coneAngleDegrees;
        
        for (var entry : playerStates.entrySet()) {
            PlayerFlightState state = entry.getValue();
            double distance = state.straightFlightDistance;
            
            int angle;
            if (distance < STRAIGHT_FLIGHT_DISTANCE_THRESHOLD) {
                angle = maxAngle;
            } else if (distance >= STRAIGHT_FLIGHT_MAX_DISTANCE) {
                angle = MIN_CONE_ANGLE;
            } else {
                double progress = (distance - STRAIGHT_FLIGHT_DISTANCE_THRESHOLD) / 
                                 (STRAIGHT_FLIGHT_MAX_DISTANCE - STRAIGHT_FLIGHT_DISTANCE_THRESHOLD);
                angle = (int)(maxAngle - progress * (maxAngle - MIN_CONE_ANGLE));
            }
            
            info.put(entry.getKey(), new double[] {
                distance,
                angle,
                state.activeTickets.size()
            });
        }
        return info;
    }
}
