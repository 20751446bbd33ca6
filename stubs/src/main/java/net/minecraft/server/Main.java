// Stand-in for Minecraft 1.21.10's Main.
package net.minecraft.server;
import java.io.*;
import java.nio.file.*;
import net.minecraft.nbt.*;
import net.minecraft.server.dedicated.*;
import net.minecraft.world.level.storage.*;
import org.slf4j.*;
/**
 * Unlike Minecraft's Main, no eula.txt check is made, and only --world and --universe are read. A
 * flag given as the last argument is ignored.
 */
public class Main {
  private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
  public static void main(String[] args) throws Exception {
    Path gameDir = Paths.get("").toAbsolutePath(), universe = gameDir;
    DedicatedServerProperties properties = DedicatedServerProperties.fromFile(gameDir.resolve("server.properties"));
    String world = properties.levelName;
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--world")) world = args[++i];
      else if (args[i].equals("--universe")) universe = gameDir.resolve(args[++i]);
    }
    LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(universe).createAccess(world);
    CompoundTag data = access.getDataTag();
    PrimaryLevelData worldData = data != null ? PrimaryLevelData.parse(data) : new PrimaryLevelData(world, properties.difficulty, properties.worldOptions);
    DedicatedServer server = new DedicatedServer(access, worldData, properties);
    server.getRunningThread().start();
    Thread console = new Thread(() -> {
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; server.isRunning() && (line = reader.readLine()) != null; ) {
          if (!line.isBlank()) server.handleConsoleInput(line.trim());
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
