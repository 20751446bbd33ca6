// Stand-in for Minecraft 1.21.10's net.minecraft.server.dedicated.DedicatedServerProperties: the settings
// read from server.properties.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.WorldOptions;

public class DedicatedServerProperties {
  public final String levelName;
  public final Difficulty difficulty;
  public final WorldOptions worldOptions;

  public DedicatedServerProperties(Properties properties) {
    this.levelName = properties.getProperty("level-name", "world");
    String difficulty = properties.getProperty("difficulty", "easy").trim().toUpperCase(java.util.Locale.ROOT);
    Difficulty chosen = Difficulty.values()[1];
    for (Difficulty d : Difficulty.values()) {
      if (d.name().equals(difficulty)) {
        chosen = d;
      }
    }
    this.difficulty = chosen;
    this.worldOptions = new WorldOptions(
        WorldOptions.parseSeed(properties.getProperty("level-seed", "")).orElseGet(WorldOptions::randomSeed),
        Boolean.parseBoolean(properties.getProperty("generate-structures", "true")), false);
  }

  public static DedicatedServerProperties fromFile(Path file) throws IOException {
    Properties properties = new Properties();
    if (Files.exists(file)) {
      try (Reader reader = Files.newBufferedReader(file)) {
        properties.load(reader);
      }
    }
    return new DedicatedServerProperties(properties);
  }
}
