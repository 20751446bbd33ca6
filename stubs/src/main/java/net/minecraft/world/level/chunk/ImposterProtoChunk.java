// Stand-in for Minecraft 1.21.10's ImposterProtoChunk.
package net.minecraft.world.level.chunk;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
public class ImposterProtoChunk extends ProtoChunk {
  private final LevelChunk wrapped;
  private final boolean allowWrites;
  public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
    super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), wrapped.levelHeightAccessor,
        ((ServerLevel) wrapped.getLevel()).palettedContainerFactory(), wrapped.getBlendingData());
    this.wrapped = wrapped;
    this.allowWrites = allowWrites;
  }
  public LevelChunk getWrapped() { return wrapped; }
  public BlockState getBlockState(BlockPos pos) { return wrapped.getBlockState(pos); }
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) { return allowWrites ? wrapped.setBlockState(pos, state, flags) : null; }
  public ChunkStatus getPersistedStatus() { return wrapped.getPersistedStatus(); }
  public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return wrapped.getHeightmaps(); }
  /**
   * Passes the type through unchanged; Minecraft maps WORLD_SURFACE_WG and OCEAN_FLOOR_WG to
   * WORLD_SURFACE and OCEAN_FLOOR before asking the wrapped chunk.
   */
  public int getHeight(Heightmap.Types type, int x, int z) { return wrapped.getHeight(type, x, z); }
  public boolean isLightCorrect() { return wrapped.isLightCorrect(); }
  public void setLightCorrect(boolean lightCorrect) { wrapped.setLightCorrect(lightCorrect); }
  public void markPosForPostprocessing(BlockPos pos) { if (allowWrites) wrapped.markPosForPostprocessing(pos); }
}
