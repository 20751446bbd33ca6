// Stand-in for Minecraft 1.21.10's net.minecraft.server.level.WorldGenRegion: the chunks a
// generation step may read around the chunk it generates; features write within one chunk of it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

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
    this.seed = level.getSeed();
    this.writeRadiusCutoff = generatingStep == ChunkStatus.FEATURES ? 1 : 0;
    this.biomeManager = new BiomeManager(this, seed);
  }

  public ChunkPos getCenter() {
    return center.getPos();
  }

  @Override
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
    ChunkAccess chunk = cache.contains(x, z) ? cache.get(x, z) : null;
    if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
    if (!required) return null;
    throw new IllegalStateException("Requested chunk unavailable during world generation: [" + x + ", " + z
        + "] at " + status + " while generating " + generatingStep + " of " + center.getPos());
  }

  @Override
  public ChunkAccess getChunk(int x, int z) {
    return getChunk(x, z, ChunkStatus.EMPTY, true);
  }

  @Override
  public boolean hasChunk(int x, int z) {
    return cache.contains(x, z);
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
  }

  @Override
  public boolean ensureCanWrite(BlockPos pos) {
    int dx = Math.abs((pos.getX() >> 4) - center.getPos().x);
    int dz = Math.abs((pos.getZ() >> 4) - center.getPos().z);
    return Math.max(dx, dz) <= writeRadiusCutoff && !isOutsideBuildHeight(pos.getY());
  }

  @Override
  public boolean setBlock(BlockPos pos, BlockState state, int flags) {
    if (!ensureCanWrite(pos)) return false;
    return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags) != null;
  }

  @Override
  public boolean addFreshEntity(Entity entity) {
    if (getChunk(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4) instanceof ProtoChunk proto) {
      proto.addEntity(entity);
      return true;
    }
    return false;
  }

  @Override
  public int getHeight(Heightmap.Types type, int x, int z) {
    return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
  }

  @Override
  public int getSeaLevel() {
    return level.getSeaLevel();
  }

  @Override
  public BiomeManager getBiomeManager() {
    return biomeManager;
  }

  @Override
  public long getSeed() {
    return seed;
  }

  @Override
  public ServerLevel getLevel() {
    return level;
  }

  @Override
  public int getHeight() {
    return level.getHeight();
  }

  @Override
  public int getMinY() {
    return level.getMinY();
  }
}
