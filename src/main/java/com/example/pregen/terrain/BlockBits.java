package com.example.pregen.terrain;

import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Writes runs of blocks into a chunk section's container at once.
 */
public final class BlockBits {
    private BlockBits() {
    }

    /** The container's data record (palette and bit storage), or null when it is not found. */
    public static Class<?> dataClass() {
        for (Class<?> member : PalettedContainer.class.getDeclaredClasses()) {
            if (member.getSimpleName().equals("Data")) {
                return member;
            }
        }
        return null;
    }
}
