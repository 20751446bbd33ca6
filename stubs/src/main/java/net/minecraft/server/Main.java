// Stand-in for Minecraft 1.21.10's net.minecraft.server.Main: opens the world folder, starts the dedicated
// server and feeds it console lines from standard input; exits once the server has stopped.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
  private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

  public static void main(String[] args) throws Exception {
    Path gameDir = Paths.get("").toAbsolutePath();
    DedicatedServerProperties properties = DedicatedServerProperties.fromFile(gameDir.resolve("server.properties"));
    String world = properties.levelName;
    Path universe = gameDir;
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--world")) {
        world = args[++i];
      } else if (args[i].equals("--universe")) {
        universe = gameDir.resolve(args[++i]);
      }
    }
    LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(universe).createAccess(world);
    CompoundTag data = access.getDataTag();
    PrimaryLevelData worldData = data != null ? PrimaryLevelData.parse(data)
        : new PrimaryLevelData(world, properties.difficulty, properties.worldOptions);
    LOGGER.info("World '{}' with seed {}", world, worldData.worldGenOptions().seed());
    DedicatedServer server = MinecraftServer.spin(thread -> new DedicatedServer(thread, access, worldData, properties));
    Thread console = new Thread(() -> {
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      try {
        for (String line; !server.isStopped() && server.isRunning() && (line = reader.readLine()) != null; ) {
          if (!line.isBlank()) {
            server.handleConsoleInput(line.trim());
          }
        }
      } catch (Exception e) {
        LOGGER.error("Exception handling console input", e);
      }
    }, "Server console handler");
    console.setDaemon(true);
    console.start();
    server.getRunningThread().join();
    System.exit(server.hasCrashed() ? 1 : 0);
  }
}
