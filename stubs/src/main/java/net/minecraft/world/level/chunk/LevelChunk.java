// Stand-in for Minecraft 1.21.10's LevelChunk.
package net.minecraft.world.level.chunk;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
public class LevelChunk extends ChunkAccess {
  final Level level;
  private final PostLoadProcessor postLoad;
  public LevelChunk(ServerLevel level, ProtoChunk proto, PostLoadProcessor postLoad) {
    super(proto.getPos(), proto.getUpgradeData(), level, level.palettedContainerFactory(), proto.getSections(), null);
    this.level = level;
    this.postLoad = postLoad;
    for (var entry : proto.getHeightmaps()) if (ChunkStatus.FULL.heightmapsAfter().contains(entry.getKey())) setHeightmap(entry.getKey(), entry.getValue().getRawData());
    var missing = java.util.EnumSet.copyOf(ChunkStatus.FULL.heightmapsAfter());
    missing.removeAll(heightmaps.keySet());
    if (!missing.isEmpty()) Heightmap.primeHeightmaps(this, missing);
    System.arraycopy(proto.getPostProcessing(), 0, postProcessing, 0, postProcessing.length);
    skyLightSources.fillFrom(this);
    setLightCorrect(proto.isLightCorrect());
    unsaved = true;
  }
  public Level getLevel() { return level; }
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
    int y = pos.getY();
    if (isOutsideBuildHeight(y)) return null;
    LevelChunkSection section = sections[getSectionIndex(y)];
    if (section.hasOnlyAir() && state.isAir()) return null;
    int x = pos.getX() & 15, z = pos.getZ() & 15;
    // Skips what Minecraft does here for block entities and the old and new blocks' place and
    // remove callbacks; only heightmaps, sky-light sources and the unsaved flag are updated.
    BlockState old = section.setBlockState(x, y & 15, z, state);
    if (old == state) return null;
    for (Heightmap.Types type : ChunkStatus.FULL.heightmapsAfter()) getOrCreateHeightmapUnprimed(type).update(x, y, z, state);
    if (old.getLightBlock() != state.getLightBlock()) skyLightSources.update(this, x, y, z);
    markUnsaved();
    return old;
  }
  public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }
  public void runPostLoad() { if (postLoad != null) postLoad.run(this); }
  @FunctionalInterface
  public interface PostLoadProcessor { void run(LevelChunk chunk); }
}
