// Stand-in for Minecraft 1.21.10's WorldVersion.
package net.minecraft;
import net.minecraft.world.level.storage.*;
/**
 * Minecraft's WorldVersion also has a protocol version and more members.
 */
public interface WorldVersion {
  String name();
  DataVersion dataVersion();
  record Simple(String name, DataVersion dataVersion) implements WorldVersion {
  }
}
