// Stand-in for Minecraft 1.21.10's net.minecraft.core.GlobalPos: a block position in a dimension.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
}
