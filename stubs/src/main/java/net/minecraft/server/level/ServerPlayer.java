// Stand-in for Minecraft 1.21.10's ServerPlayer.
package net.minecraft.server.level;
import net.minecraft.server.*;
import net.minecraft.server.players.*;
public class ServerPlayer {
  private final MinecraftServer server;
  private final NameAndId profile;
  public ServerPlayer(MinecraftServer server, NameAndId profile) { this.server = server; this.profile = profile; }
  public NameAndId nameAndId() { return profile; }
  /**
   * Only the singleplayer owner has any level in this stub; Minecraft's ServerPlayer also honours
   * operators' levels.
   */
  public boolean hasPermissions(int level) { return (server.isSingleplayerOwner(profile) ? 4 : 0) >= level; }
}
