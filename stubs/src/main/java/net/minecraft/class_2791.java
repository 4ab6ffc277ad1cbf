package net.minecraft;

/**
 * Stand-in for Minecraft's Chunk: a loaded chunk, which the mod never reads into.
 */
public class class_2791 {
}
