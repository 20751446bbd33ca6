// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.ImposterProtoChunk: a full
// chunk seen as a proto chunk, writing through to it only when allowed.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class ImposterProtoChunk extends ProtoChunk {
  private final LevelChunk wrapped;
  private final boolean allowWrites;

  public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
    super(wrapped.getPos(), UpgradeData.EMPTY, wrapped.getSections(), wrapped.levelHeightAccessor,
        ((ServerLevel) wrapped.getLevel()).palettedContainerFactory(), wrapped.getBlendingData());
    this.wrapped = wrapped;
    this.allowWrites = allowWrites;
  }

  public LevelChunk getWrapped() {
    return wrapped;
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    return wrapped.getBlockState(pos);
  }

  @Override
  public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
    return allowWrites ? wrapped.setBlockState(pos, state, flags) : null;
  }

  @Override
  public ChunkStatus getPersistedStatus() {
    return wrapped.getPersistedStatus();
  }

  @Override
  public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
    return wrapped.getHeightmaps();
  }

  @Override
  public int getHeight(Heightmap.Types type, int x, int z) {
    return wrapped.getHeight(type, x, z);
  }

  @Override
  public boolean isLightCorrect() {
    return wrapped.isLightCorrect();
  }

  @Override
  public void setLightCorrect(boolean lightCorrect) {
    wrapped.setLightCorrect(lightCorrect);
  }

  @Override
  public void markPosForPostprocessing(BlockPos pos) {
    if (allowWrites) wrapped.markPosForPostprocessing(pos);
  }
}
