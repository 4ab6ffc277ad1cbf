package net.minecraft;

/**
 * Stand-in for Minecraft's EquipmentSlot: the chest slot, the one the mod looks in.
 */
public enum class_1304 {
    field_6174
}
