// Stand-in for Minecraft 1.21.10's ProtoChunk.
package net.minecraft.world.level.chunk;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.blending.*;
import net.minecraft.world.level.lighting.*;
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
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
    int x = pos.getX() & 15, y = pos.getY(), z = pos.getZ() & 15;
    if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
    LevelChunkSection section = sections[getSectionIndex(y)];
    // An all-air section ignores any air state here, cave and void air included, while Minecraft's
    // ProtoChunk skips only plain air.
    if (section.hasOnlyAir() && state.isAir()) return state;
    BlockState old = section.setBlockState(x, y & 15, z, state);
    if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT) && LightEngine.hasDifferentLightProperties(old, state)) {
      skyLightSources.update(this, x, y, z);
      if (lightEngine != null) lightEngine.checkBlock(pos);
    }
    EnumSet<Heightmap.Types> after = getPersistedStatus().heightmapsAfter(), missing = EnumSet.copyOf(after);
    missing.removeAll(heightmaps.keySet());
    if (!missing.isEmpty()) Heightmap.primeHeightmaps(this, missing);
    for (Heightmap.Types type : after) heightmaps.get(type).update(x, y, z, state);
    return old;
  }
  public void setLightEngine(LevelLightEngine lightEngine) { this.lightEngine = lightEngine; }
  public void addEntity(CompoundTag tag) { entities.add(tag); }
  public void addEntity(Entity entity) { CompoundTag tag = new CompoundTag(); if (entity.save(tag)) entities.add(tag); }
  public List<CompoundTag> getEntities() { return entities; }
  public ChunkStatus getPersistedStatus() { return status; }
  public void setPersistedStatus(ChunkStatus status) {
    this.status = status;
    if (this.blendingData != null && status.isOrAfter(ChunkStatus.FEATURES)) this.blendingData = null;
    markUnsaved();
  }
}
