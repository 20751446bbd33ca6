// Stand-in for Minecraft 1.21.10's DedicatedServer.
package net.minecraft.server.dedicated;
import net.minecraft.server.*;
import net.minecraft.world.level.storage.*;
public class DedicatedServer extends MinecraftServer {
  public DedicatedServer(LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData, DedicatedServerProperties properties) {
    super(storageSource, worldData);
  }
  /**
   * No setup happens here, whereas Minecraft's dedicated server binds its network port and starts
   * its console reader here.
   */
  protected boolean initServer() { return true; }
  public void handleConsoleInput(String line) { execute(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line)); }
}
