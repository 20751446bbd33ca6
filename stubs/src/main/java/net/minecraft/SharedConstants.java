// Stand-in for Minecraft 1.21.10's SharedConstants.
package net.minecraft;
import net.minecraft.world.level.storage.*;
public final class SharedConstants {
  /**
   * This stub uses a fixed version, while Minecraft detects its own.
   */
  private static final WorldVersion CURRENT_VERSION = new WorldVersion.Simple("1.21.10", new DataVersion(4556, "main"));
  private SharedConstants() {
  }
  public static WorldVersion getCurrentVersion() { return CURRENT_VERSION; }
}
