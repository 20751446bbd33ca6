package com.example.pregen;

import net.minecraft.nbt.CompoundTag;

/**
 * NBT reads that tolerate a missing or mistyped entry by answering a default.
 */
final class McNbt {
    private McNbt() {
    }

    static String string(CompoundTag tag, String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    /** The compound under {@code key}, or an empty one. */
    static CompoundTag compound(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    static boolean boolOr(CompoundTag tag, String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }
}
