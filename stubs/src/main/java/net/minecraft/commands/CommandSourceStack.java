// Stand-in for Minecraft 1.21.10's CommandSourceStack.
package net.minecraft.commands;
import java.util.function.*;
import net.minecraft.network.chat.*;
import net.minecraft.server.*;
import net.minecraft.server.level.*;
public class CommandSourceStack {
  private final CommandSource source;
  private final ServerLevel level;
  private final int permissionLevel;
  private final MinecraftServer server;
  private final ServerPlayer player;
  public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, MinecraftServer server, ServerPlayer player) {
    this.source = source;
    this.level = level;
    this.permissionLevel = permissionLevel;
    this.server = server;
    this.player = player;
  }
  public boolean hasPermission(int level) { return permissionLevel >= level; }
  /**
   * Here broadcastToAdmins is ignored. Minecraft can also relay success messages to operators and
   * lets sources mute them.
   */
  public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }
  public void sendFailure(Component message) { source.sendSystemMessage(message); }
  public MinecraftServer getServer() { return server; }
  public ServerLevel getLevel() { return level; }
  public ServerPlayer getPlayer() { return player; }
}
