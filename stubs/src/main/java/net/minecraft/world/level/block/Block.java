// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.block.Block: a block with one state
// and its light properties.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
  public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

  static {
    // Registers every block before the registry is read (no-op while Blocks itself initialises).
    Object registered = Blocks.AIR;
  }

  public static final int UPDATE_CLIENTS = 2;
  public static final int UPDATE_ALL = 3;
  /** The registry name, "minecraft:stone". */
  public final String id;
  final int lightEmission;
  final int lightBlock;
  private final BlockState defaultState;

  Block(String id, int lightEmission, int lightBlock) {
    this.id = id;
    this.lightEmission = lightEmission;
    this.lightBlock = lightBlock;
    this.defaultState = new BlockState(this, lightEmission, lightBlock);
    BLOCK_STATE_REGISTRY.add(defaultState);
  }

  public final BlockState defaultBlockState() {
    return defaultState;
  }

  @Override
  public String toString() {
    return "Block{" + id + "}";
  }
}
