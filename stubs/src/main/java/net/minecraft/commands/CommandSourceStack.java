// Stand-in for Minecraft 1.21.10's net.minecraft.commands.CommandSourceStack: who runs a command, with
// which permission level, in which level.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
  private final CommandSource source;
  private final ServerLevel level;
  private final int permissionLevel;
  private final String textName;
  private final MinecraftServer server;
  private final ServerPlayer player;

  public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
      MinecraftServer server, ServerPlayer player) {
    this.source = source;
    this.level = level;
    this.permissionLevel = permissionLevel;
    this.textName = textName;
    this.server = server;
    this.player = player;
  }

  public boolean hasPermission(int level) {
    return permissionLevel >= level;
  }

  public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
    source.sendSystemMessage(message.get());
  }

  public void sendFailure(Component message) {
    source.sendSystemMessage(message);
  }

  public MinecraftServer getServer() {
    return server;
  }

  public ServerLevel getLevel() {
    return level;
  }

  public ServerPlayer getPlayer() {
    return player;
  }

  public String getTextName() {
    return textName;
  }
}
