// Stand-in for Minecraft 1.21.10's WorldGenRegion.
package net.minecraft.server.level;
import net.minecraft.core.*;
import net.minecraft.util.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
public class WorldGenRegion implements WorldGenLevel {
  private final StaticCache2D<ChunkAccess> cache;
  private final ChunkAccess center;
  private final ServerLevel level;
  private final long seed;
  private final ChunkStatus generatingStep;
  private final int writeRadiusCutoff;
  private final BiomeManager biomeManager;
  public WorldGenRegion(ServerLevel level, StaticCache2D<ChunkAccess> cache, ChunkStatus generatingStep, ChunkAccess center) {
    this.level = level;
    this.cache = cache;
    this.generatingStep = generatingStep;
    this.center = center;
    seed = level.getSeed();
    writeRadiusCutoff = generatingStep == ChunkStatus.FEATURES ? 1 : 0;
    biomeManager = new BiomeManager(this, seed);
  }
  public ChunkPos getCenter() { return center.getPos(); }
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
    ChunkAccess chunk = cache.contains(x, z) ? cache.get(x, z) : null;
    if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
    if (!required) return null;
    throw new IllegalStateException("Requested chunk unavailable during " + generatingStep + ": " + new ChunkPos(x, z) + " at " + status);
  }
  public ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.EMPTY, true); }
  public boolean hasChunk(int x, int z) { return cache.contains(x, z); }
  public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }
  /**
   * This stub also refuses heights outside the world and logs nothing; Minecraft's version checks
   * height only while a chunk is upgrading, and logs writes outside the radius.
   */
  public boolean ensureCanWrite(BlockPos pos) {
    return Math.max(Math.abs((pos.getX() >> 4) - center.getPos().x), Math.abs((pos.getZ() >> 4) - center.getPos().z)) <= writeRadiusCutoff && !isOutsideBuildHeight(pos.getY());
  }
  /**
   * This is false when the chunk reports no change; Minecraft's version returns true for any
   * allowed write and also updates block entities and post-processing marks.
   */
  public boolean setBlock(BlockPos pos, BlockState state, int flags) {
    return ensureCanWrite(pos) && getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags) != null;
  }
  public boolean addFreshEntity(Entity entity) {
    if (!(getChunk(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4) instanceof ProtoChunk proto)) return false;
    proto.addEntity(entity);
    return true;
  }
  public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }
  public int getSeaLevel() { return level.getSeaLevel(); }
  public BiomeManager getBiomeManager() { return biomeManager; }
  public long getSeed() { return seed; }
  public ServerLevel getLevel() { return level; }
  public int getHeight() { return level.getHeight(); }
  public int getMinY() { return level.getMinY(); }
}
