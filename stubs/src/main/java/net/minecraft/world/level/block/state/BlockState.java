// Stand-in for Minecraft 1.21.10's BlockState.
package net.minecraft.world.level.block.state;
import com.mojang.serialization.*;
import java.util.*;
import net.minecraft.world.level.block.*;
public class BlockState {
  public static final Codec<BlockState> CODEC = new Codec<>() {
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
      // Writes only the Name entry; Minecraft's codec also writes a Properties map for states that
      // have properties, which no state here has.
      return DataResult.success(ops.createMap(Map.of(ops.createString("Name"), ops.createString(state.owner.id))));
    }
    public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
      return ops.get(input, "Name").flatMap(ops::getStringValue).flatMap(name -> {
        BlockState state = byName(name);
        return state != null ? DataResult.success(state) : DataResult.error(() -> "Unknown block name: " + name);
      });
    }
  };
  private final Block owner;
  private final int lightEmission, lightBlock;
  public BlockState(Block owner, int lightEmission, int lightBlock) {
    this.owner = owner;
    this.lightEmission = lightEmission;
    this.lightBlock = lightBlock;
  }
  public boolean is(Block block) { return owner == block; }
  public boolean isAir() { return owner == Blocks.AIR || owner == Blocks.CAVE_AIR || owner == Blocks.VOID_AIR; }
  public int getLightEmission() { return lightEmission; }
  public int getLightBlock() { return lightBlock; }
  public boolean propagatesSkylightDown() { return lightBlock == 0; }
  private static BlockState byName(String name) {
    String id = name.indexOf(':') < 0 ? "minecraft:" + name : name;
    for (int i = 0; i < Block.BLOCK_STATE_REGISTRY.size(); i++) {
      BlockState state = Block.BLOCK_STATE_REGISTRY.byId(i);
      if (state.owner.id.equals(id)) return state;
    }
    return null;
  }
  public String toString() { return "Block{" + owner.id + "}"; }
}
