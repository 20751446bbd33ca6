// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.WorldOptions.
package net.minecraft.world.level.levelgen;
import java.util.OptionalLong;
import java.util.concurrent.ThreadLocalRandom;
public class WorldOptions {
  private final long seed;
  private final boolean generateStructures, generateBonusChest;
  public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    this.seed = seed;
    this.generateStructures = generateStructures;
    this.generateBonusChest = generateBonusChest;
  }
  public static long randomSeed() { return ThreadLocalRandom.current().nextLong(); }
  public static OptionalLong parseSeed(String seed) {
    seed = seed.trim();
    try {
      return seed.isEmpty() ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(seed));
    } catch (NumberFormatException e) {
      return OptionalLong.of(seed.hashCode());
    }
  }
  public long seed() { return seed; }
  public boolean generateStructures() { return generateStructures; }
  public boolean generateBonusChest() { return generateBonusChest; }
}
