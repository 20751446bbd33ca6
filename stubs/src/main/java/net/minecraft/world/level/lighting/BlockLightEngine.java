// Stand-in for Minecraft 1.21.10's BlockLightEngine.
package net.minecraft.world.level.lighting;
import net.minecraft.world.level.chunk.*;
public final class BlockLightEngine extends LightEngine<BlockLightSectionStorage> {
  public BlockLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new BlockLightSectionStorage()); }
  protected void seed(byte[] opacity, byte[] emission, byte[] level, boolean[] present, int h) {
    System.arraycopy(emission, 0, level, 0, level.length);
  }
  protected DataLayer openSection() { return null; }
}
