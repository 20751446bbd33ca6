// Stand-in for Minecraft 1.21.10's net.minecraft.world.RandomSequences: named random sequences of a
// world, shared by its levels and seeded from the world seed.
package net.minecraft.world;

public class RandomSequences {
  private final long worldSeed;

  public RandomSequences(long worldSeed) {
    this.worldSeed = worldSeed;
  }

  public long worldSeed() {
    return worldSeed;
  }
}
