package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's Entity: what the start or a test sets on it.
 */
public class class_1297 {
    public UUID uuid = UUID.randomUUID();
    public class_1299 type;
    public class_243 velocity = new class_243(0, 0, 0);
    public double x;
    public double z;
    /**
     * These flags change only when code sets them here, whereas Minecraft recomputes ground, water
     * and lava contact as the entity moves.
     */
    public boolean onGround;
    public boolean inWater;
    public boolean inLava;
    public class_1297 vehicle;

    public class_1297(class_1299 type) {
        this.type = type;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5799() {
        return inWater;
    }

    public boolean method_5771() {
        return inLava;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public class_1299 method_5864() {
        return type;
    }
}
