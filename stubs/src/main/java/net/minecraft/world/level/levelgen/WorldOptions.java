// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.WorldOptions: the world seed and
// generation switches.
package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;
import java.util.concurrent.ThreadLocalRandom;

public class WorldOptions {
  private final long seed;
  private final boolean generateStructures;
  private final boolean generateBonusChest;

  public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    this.seed = seed;
    this.generateStructures = generateStructures;
    this.generateBonusChest = generateBonusChest;
  }

  public static long randomSeed() {
    return ThreadLocalRandom.current().nextLong();
  }

  /** Empty for a blank seed; a number as written; any other text by its hash code. */
  public static OptionalLong parseSeed(String seed) {
    seed = seed.trim();
    if (seed.isEmpty()) {
      return OptionalLong.empty();
    }
    try {
      return OptionalLong.of(Long.parseLong(seed));
    } catch (NumberFormatException e) {
      return OptionalLong.of(seed.hashCode());
    }
  }

  public long seed() {
    return seed;
  }

  public boolean generateStructures() {
    return generateStructures;
  }

  public boolean generateBonusChest() {
    return generateBonusChest;
  }
}
