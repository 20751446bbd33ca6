// Stand-in for Minecraft 1.21.10's Block.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.world.level.block.state.*;
public class Block {
  public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
  static { Object registered = Blocks.AIR; }
  public final String id;
  final int lightEmission, lightBlock;
  private final BlockState defaultState;
  Block(String id, int lightEmission, int lightBlock) {
    this.id = id;
    this.lightEmission = lightEmission;
    this.lightBlock = lightBlock;
    // Every block gets exactly one state here, unlike Minecraft, where properties can give a block
    // many states.
    defaultState = new BlockState(this, lightEmission, lightBlock);
    BLOCK_STATE_REGISTRY.add(defaultState);
  }
  public final BlockState defaultBlockState() { return defaultState; }
  public String toString() { return "Block{" + id + "}"; }
}
