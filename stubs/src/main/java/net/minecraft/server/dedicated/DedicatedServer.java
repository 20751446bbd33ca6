// Stand-in for Minecraft 1.21.10's net.minecraft.server.dedicated.DedicatedServer.
package net.minecraft.server.dedicated;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.*;
import org.slf4j.*;
public class DedicatedServer extends MinecraftServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(DedicatedServer.class);
  private final DedicatedServerProperties properties;
  public DedicatedServer(LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData, DedicatedServerProperties properties) {
    super(storageSource, worldData);
    this.properties = properties;
  }
  protected boolean initServer() {
    LOGGER.info("Starting minecraft server version {}", SharedConstants.getCurrentVersion().name());
    LOGGER.info("Preparing level \"{}\"", properties.levelName);
    return true;
  }
  public void handleConsoleInput(String line) { execute(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line)); }
}
