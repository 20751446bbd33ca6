// Stand-in for Minecraft 1.21.10's PalettedContainerFactory.
package net.minecraft.world.level.chunk;
import com.mojang.serialization.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
/**
 * Carries block-state parts only; Minecraft's factory also carries the biome strategy, default
 * biome and biome codecs.
 */
public record PalettedContainerFactory(Strategy<BlockState> blockStatesStrategy, BlockState defaultBlockState,
    Codec<PalettedContainer<BlockState>> blockStatesContainerCodec) {
  public static PalettedContainerFactory create() {
    Strategy<BlockState> strategy = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
    BlockState air = Blocks.AIR.defaultBlockState();
    return new PalettedContainerFactory(strategy, air, PalettedContainer.codecRW(BlockState.CODEC, strategy, air));
  }
  public PalettedContainer<BlockState> createForBlockStates() { return new PalettedContainer<>(defaultBlockState, blockStatesStrategy); }
}
