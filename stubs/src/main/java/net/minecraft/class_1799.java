package net.minecraft;

/**
 * Stand-in for Minecraft's ItemStack: its item (null for the empty stack) and its NBT, if any.
 */
public class class_1799 {
    private final class_1792 item;
    private final class_2487 nbt;

    public class_1799(class_1792 item, String... nbtKeys) {
        this.item = item;
        this.nbt = nbtKeys.length == 0 ? null : new class_2487(nbtKeys);
    }

    public boolean method_7960() {
        return item == null;
    }

    public boolean method_7985() {
        return nbt != null;
    }

    public class_2487 method_7969() {
        return nbt;
    }

    public boolean method_31574(class_1792 other) {
        return item == other;
    }

    public class_1792 method_7909() {
        return item;
    }
}
