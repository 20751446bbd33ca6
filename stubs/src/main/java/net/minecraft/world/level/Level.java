// Stand-in for Minecraft 1.21.10's Level: a dimension's blocks, time and light.
package net.minecraft.world.level;
import net.minecraft.core.*;
import net.minecraft.core.registries.*;
import net.minecraft.resources.*;
import net.minecraft.world.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.lighting.*;
public abstract class Level implements LevelAccessor {
  public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
  private static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
  private final ResourceKey<Level> dimension;
  protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }
  private static ResourceKey<Level> key(String path) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path)); }
  public ResourceKey<Level> dimension() { return dimension; }
  public abstract LevelLightEngine getLightEngine();
  public abstract RegistryAccess registryAccess();
  public abstract long getDayTime();
  public abstract Difficulty getDifficulty();
  public float getMoonBrightness() { return MOON_BRIGHTNESS_PER_PHASE[(int) Math.floorMod(getDayTime() / 24000L, 8L)]; }
  public BlockState getBlockState(BlockPos pos) {
    if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
    return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
  }
  /**
   * Only the light check follows the write in this stub; Minecraft's level also notifies
   * neighbours and clients and runs shape updates as the flags ask.
   */
  public boolean setBlock(BlockPos pos, BlockState state, int flags) {
    BlockState old = isOutsideBuildHeight(pos.getY()) ? null : getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags);
    if (old != null && LightEngine.hasDifferentLightProperties(old, state)) getLightEngine().checkBlock(pos);
    return old != null;
  }
}
