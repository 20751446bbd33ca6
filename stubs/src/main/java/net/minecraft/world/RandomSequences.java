// Stand-in for Minecraft 1.21.10's RandomSequences.
package net.minecraft.world;
public class RandomSequences {
  private final long worldSeed;
  public RandomSequences(long worldSeed) { this.worldSeed = worldSeed; }
}
