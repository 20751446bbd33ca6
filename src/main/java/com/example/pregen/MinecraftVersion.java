/*
 * Holds the calls whose form changes with the Minecraft version; this copy targets a version
 * before 26.2.
 */
package com.example.pregen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Calls that differ between Minecraft versions.
 */
public final class MinecraftVersion {
  public static final boolean MINECRAFT_26_2 = false;

  private MinecraftVersion() {}

  public static void markPosForPostProcessing(ChunkAccess chunk, BlockPos pos) {
    chunk.markPosForPostprocessing(pos);
  }

  public static Class<?> recursiveVisitor() throws ClassNotFoundException {
    // Always throws, so callers must handle the class being absent.
    throw new ClassNotFoundException("DensityFunction$1RecursiveVisitor is Minecraft 26.2's");
  }
}
