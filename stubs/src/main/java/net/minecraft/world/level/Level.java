// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.Level: a dimension's blocks, time and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements LevelAccessor {
  public static final ResourceKey<Level> OVERWORLD = key("overworld");
  public static final ResourceKey<Level> NETHER = key("the_nether");
  public static final ResourceKey<Level> END = key("the_end");
  private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
  private final ResourceKey<Level> dimension;

  protected Level(ResourceKey<Level> dimension) {
    this.dimension = dimension;
  }

  private static ResourceKey<Level> key(String path) {
    return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
  }

  public ResourceKey<Level> dimension() {
    return dimension;
  }

  public abstract LevelLightEngine getLightEngine();

  public abstract RegistryAccess registryAccess();

  public abstract long getDayTime();

  public abstract Difficulty getDifficulty();

  public float getMoonBrightness() {
    return MOON_BRIGHTNESS_PER_PHASE[(int) Math.floorMod(getDayTime() / 24000L, 8L)];
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
    return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
  }

  @Override
  public boolean setBlock(BlockPos pos, BlockState state, int flags) {
    if (isOutsideBuildHeight(pos.getY())) return false;
    ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    BlockState old = chunk.setBlockState(pos, state, flags);
    if (old == null) return false;
    if (old.getLightBlock() != state.getLightBlock() || old.getLightEmission() != state.getLightEmission()) {
      getLightEngine().checkBlock(pos);
    }
    return true;
  }
}
