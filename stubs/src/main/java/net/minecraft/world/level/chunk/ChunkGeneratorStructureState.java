// Stand-in for Minecraft 1.21.10's ChunkGeneratorStructureState.
package net.minecraft.world.level.chunk;
import net.minecraft.world.level.levelgen.*;
public class ChunkGeneratorStructureState {
  private final RandomState randomState;
  private final long levelSeed;
  private ChunkGeneratorStructureState(RandomState randomState, long levelSeed) { this.randomState = randomState; this.levelSeed = levelSeed; }
  /**
   * Keeps only the random state and seed, with none of the structure placement data Minecraft's
   * version holds.
   */
  public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed) {
    return new ChunkGeneratorStructureState(randomState, seed);
  }
  public RandomState randomState() { return randomState; }
  public long getLevelSeed() { return levelSeed; }
}
