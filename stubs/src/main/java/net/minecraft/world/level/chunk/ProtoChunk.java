// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.ProtoChunk: a chunk being
// generated, with its status and the entities generation placed.
package net.minecraft.world.level.chunk;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

public class ProtoChunk extends ChunkAccess {
  private volatile ChunkStatus status = ChunkStatus.EMPTY;
  private volatile LevelLightEngine lightEngine;
  private final List<CompoundTag> entities = Collections.synchronizedList(new ArrayList<>());

  public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights,
      PalettedContainerFactory factory, BlendingData blendingData) {
    this(pos, upgradeData, null, heights, factory, blendingData);
  }

  public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
      LevelHeightAccessor heights, PalettedContainerFactory factory, BlendingData blendingData) {
    super(pos, upgradeData, heights, factory, sections, blendingData);
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    int y = pos.getY();
    if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
    return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
  }

  @Override
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
    int x = pos.getX() & 15;
    int y = pos.getY();
    int z = pos.getZ() & 15;
    if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
    LevelChunkSection section = sections[getSectionIndex(y)];
    if (section.hasOnlyAir() && state.isAir()) return state;
    BlockState old = section.setBlockState(x, y & 15, z, state);
    if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT) && LightEngine.hasDifferentLightProperties(old, state)) {
      skyLightSources.update(this, x, y, z);
      if (lightEngine != null) lightEngine.checkBlock(pos);
    }
    EnumSet<Heightmap.Types> after = getPersistedStatus().heightmapsAfter();
    EnumSet<Heightmap.Types> missing = null;
    for (Heightmap.Types type : after) {
      if (!heightmaps.containsKey(type)) {
        if (missing == null) missing = EnumSet.noneOf(Heightmap.Types.class);
        missing.add(type);
      }
    }
    if (missing != null) Heightmap.primeHeightmaps(this, missing);
    for (Heightmap.Types type : after) heightmaps.get(type).update(x, y, z, state);
    return old;
  }

  public void setLightEngine(LevelLightEngine lightEngine) {
    this.lightEngine = lightEngine;
  }

  public void addEntity(CompoundTag tag) {
    entities.add(tag);
  }

  public void addEntity(Entity entity) {
    CompoundTag tag = new CompoundTag();
    if (entity.save(tag)) entities.add(tag);
  }

  public List<CompoundTag> getEntities() {
    return entities;
  }

  @Override
  public ChunkStatus getPersistedStatus() {
    return status;
  }

  public void setPersistedStatus(ChunkStatus status) {
    this.status = status;
    if (this.blendingData != null && status.isOrAfter(ChunkStatus.FEATURES)) this.blendingData = null;
    markUnsaved();
  }
}
