package com.evvemex.core;

import com.evvemex.EvveMexMod;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import net.minecraft.class_1923;
import net.minecraft.class_2806;
import net.minecraft.class_3218;

/**
 * Smooths chunk loading over multiple ticks to avoid TPS spikes.
 * Queued chunks are loaded at a limited rate per tick instead of all at once,
 * so fast flight into new chunks does not cause a single heavy tick.
 */
public class ChunkLoadSmoother {
    /**
     * One static queue and one budget are shared by every world that calls onTick. Positions are
     * stored as packed longs.
     */
    private static final LongArrayFIFOQueue pendingChunks = new LongArrayFIFOQueue();
    private static int chunksProcessedThisTick = 0;
    private static long lastTickTime = 0L;
    
    // Statistics for debugging
    private static int totalQueued = 0;
    private static int totalProcessed = 0;
    private static int totalDropped = 0;

    /**
     * Get max chunks to process per tick from config
     */
    public static int getMaxChunksPerTick() {
        EvveMexMod.Config config = EvveMexMod.getConfig();
        return config.smoothModeChunksPerTick;
    }

    /**
     * Get max queue size from config
     */
    public static int getMaxQueueSize() {
        EvveMexMod.Config config = EvveMexMod.getConfig();
        return config.smoothModeMaxQueueSize;
    }
    
    /**
     * Called every server tick to process queued chunks
     */
    public static void onTick(class_3218 world) {
        long currentTick = world.method_8510();
        
        // The budget resets whenever the passed world's time differs from the last seen value.
        // Repeated calls within the same tick share one budget.
        if (currentTick != lastTickTime) {
            chunksProcessedThisTick = 0;
            lastTickTime = currentTick;
        }
        
        int maxPerTick = getMaxChunksPerTick();
        
        // Process queued chunks respecting the rate limit
        while (!pendingChunks.isEmpty() && chunksProcessedThisTick < maxPerTick) {
            long chunkLong = pendingChunks.dequeueLong();
            int chunkX = class_1923.method_8325(chunkLong);
            int chunkZ = class_1923.method_8332(chunkLong);
            
            // Load the chunk if it is already fully present, without creating it
            world.method_14178().method_12121(chunkX, chunkZ, class_2806.field_12803, false);
            
            chunksProcessedThisTick++;
            totalProcessed++;
        }
    }

    /**
     * Queue a chunk for loading.
     * Always returns true; when the queue is full the oldest entries are dropped.
     */
    public static boolean queueChunk(int chunkX, int chunkZ) {
        int maxSize = getMaxQueueSize();
        
        // If queue is getting too large, drop oldest chunks to prevent memory issues
        while (pendingChunks.size() >= maxSize) {
            pendingChunks.dequeueLong();
            totalDropped++;
        }
        
        // Packed with the same class whose unpack methods onTick uses, so the coordinates
        // round-trip.
        long packed = class_1923.method_8331(chunkX, chunkZ);
        pendingChunks.enqueue(packed);
        totalQueued++;
        return true;
    }
    
    /**
     * Clear all pending chunks
     */
    public static void clearQueue() {
        // Cleared entries are not added to the dropped count.
        pendingChunks.clear();
    }
    
    /**
     * Get current queue size
     */
    public static int getQueueSize() {
        return pendingChunks.size();
    }

    /**
     * Get statistics for debugging
     */
    public static String getStats() {
        return String.format("Queued: %d, Processed: %d, Dropped: %d, Pending: %d",
            totalQueued, totalProcessed, totalDropped, pendingChunks.size());
    }
    
    /**
     * Reset statistics
     */
    public static void resetStats() {
        // The queue is left alone, so Pending can exceed Queued minus Processed after a reset.
        totalQueued = 0;
        totalProcessed = 0;
        totalDropped = 0;
    }
}
