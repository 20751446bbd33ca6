// Stand-in for Minecraft 1.21.10's DedicatedServerProperties.
package net.minecraft.server.dedicated;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import net.minecraft.world.*;
import net.minecraft.world.level.levelgen.*;
public class DedicatedServerProperties {
  public final String levelName;
  public final Difficulty difficulty;
  public final WorldOptions worldOptions;
  public DedicatedServerProperties(Properties properties) {
    levelName = properties.getProperty("level-name", "world");
    String name = properties.getProperty("difficulty", "easy").trim();
    // Only difficulty names are matched here, ignoring case, and anything else falls back to easy.
    // Minecraft also accepts the numeric difficulty ids.
    difficulty = Arrays.stream(Difficulty.values()).filter(d -> d.name().equalsIgnoreCase(name)).findFirst().orElse(Difficulty.EASY);
    worldOptions = new WorldOptions(WorldOptions.parseSeed(properties.getProperty("level-seed", "")).orElseGet(WorldOptions::randomSeed),
        Boolean.parseBoolean(properties.getProperty("generate-structures", "true")), false);
  }
  public static DedicatedServerProperties fromFile(Path file) throws IOException {
    Properties properties = new Properties();
    if (Files.exists(file)) try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    return new DedicatedServerProperties(properties);
  }
}
