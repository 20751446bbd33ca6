// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.LevelChunk: a fully generated
// chunk held by a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
  final Level level;
  private final PostLoadProcessor postLoad;

  public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
    super(proto.getPos(), proto.getUpgradeData(), level, level.palettedContainerFactory(), proto.getSections(), null);
    this.level = level;
    this.postLoad = postLoad;
    for (var entry : proto.getHeightmaps()) {
      if (ChunkStatus.FULL.heightmapsAfter().contains(entry.getKey())) {
        setHeightmap(entry.getKey(), entry.getValue().getRawData());
      }
    }
    java.util.EnumSet<Heightmap.Types> missing = java.util.EnumSet.copyOf(ChunkStatus.FULL.heightmapsAfter());
    missing.removeAll(heightmaps.keySet());
    if (!missing.isEmpty()) Heightmap.primeHeightmaps(this, missing);
    for (int i = 0; i < postProcessing.length; i++) postProcessing[i] = proto.getPostProcessing()[i];
    skyLightSources.fillFrom(this);
    setLightCorrect(proto.isLightCorrect());
    unsaved = true;
  }

  public Level getLevel() {
    return level;
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    int y = pos.getY();
    if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
    return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
  }

  @Override
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
    int y = pos.getY();
    if (isOutsideBuildHeight(y)) return null;
    LevelChunkSection section = sections[getSectionIndex(y)];
    if (section.hasOnlyAir() && state.isAir()) return null;
    int x = pos.getX() & 15;
    int z = pos.getZ() & 15;
    BlockState old = section.setBlockState(x, y & 15, z, state);
    if (old == state) return null;
    for (Heightmap.Types type : ChunkStatus.FULL.heightmapsAfter()) getOrCreateHeightmapUnprimed(type).update(x, y, z, state);
    if (old.getLightBlock() != state.getLightBlock()) skyLightSources.update(this, x, y, z);
    markUnsaved();
    return old;
  }

  @Override
  public ChunkStatus getPersistedStatus() {
    return ChunkStatus.FULL;
  }

  public void runPostLoad() {
    if (postLoad != null) postLoad.run(this);
  }

  @FunctionalInterface
  public interface PostLoadProcessor {
    void run(LevelChunk chunk);
  }
}
