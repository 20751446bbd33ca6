package com.example.pregen.terrain;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Writes runs of blocks into a chunk section's container at once: one palette lookup (which may
 * grow the palette, as a single write would) and then the run's ids straight into the bit storage.
 * The section's block counts are left to {@link LevelChunkSection#recalcBlockCounts()}.
 */
public final class BlockBits {
    /** The container's data field and the data's storage and palette, or null when not found. */
    private static final AccessibleObject[] MEMBERS = members();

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

    private static AccessibleObject[] members() {
        try {
            Class<?> data = dataClass();
            AccessibleObject[] members = {PalettedContainer.class.getDeclaredField("data"),
                    data.getDeclaredMethod("storage"), data.getDeclaredMethod("palette")};
            AccessibleObject.setAccessible(members, true);
            return members;
        } catch (ReflectiveOperationException | RuntimeException notFound) {
            return null;
        }
    }

    /** Writes length blocks of one state from the container index on; false when it cannot. */
    @SuppressWarnings("unchecked")
    static boolean fill(LevelChunkSection section, int index, int length, BlockState state) {
        if (MEMBERS == null) {
            return false;
        }
        try {
            PalettedContainer<BlockState> states = section.getStates();
            Field field = (Field) MEMBERS[0];
            Object data = field.get(states);
            int id = ((Palette<BlockState>) ((Method) MEMBERS[2]).invoke(data)).idFor(state, states);
            if (field.get(states) != data) {
                FastNoiseFill.CELLS[13].increment();
                data = field.get(states);
            }
            BitStorage storage = (BitStorage) ((Method) MEMBERS[1]).invoke(data);
            for (int i = index; i < index + length; i++) {
                storage.set(i, id);
            }
            return true;
        } catch (ReflectiveOperationException failed) {
            return false;
        }
    }
}
