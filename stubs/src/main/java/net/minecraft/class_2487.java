package net.minecraft;

import java.util.Set;

/**
 * Stand-in for Minecraft's NbtCompound: only which keys it holds.
 */
public class class_2487 {
    private final Set<String> keys;

    public class_2487(String... keys) {
        this.keys = Set.of(keys);
    }

    public boolean method_10545(String key) {
        return keys.contains(key);
    }
}
