// Stand-in for Minecraft 1.21.10's net.minecraft.server.dedicated.DedicatedServer: the server run from the
// console, which takes commands from standard input.
package net.minecraft.server.dedicated;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DedicatedServer extends MinecraftServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(DedicatedServer.class);
  private final DedicatedServerProperties properties;

  public DedicatedServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource,
      PrimaryLevelData worldData, DedicatedServerProperties properties) {
    super(serverThread, storageSource, worldData);
    this.properties = properties;
  }

  @Override
  protected boolean initServer() {
    LOGGER.info("Starting minecraft server version {}", SharedConstants.getCurrentVersion().name());
    LOGGER.info("Default game type: SURVIVAL");
    LOGGER.info("Preparing level \"{}\"", properties.levelName);
    return true;
  }

  /** Queues a console line to run as a command on the server thread. */
  public void handleConsoleInput(String line) {
    execute(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line));
  }
}
