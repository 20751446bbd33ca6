// Stand-in for Minecraft 1.21.10's net.minecraft.commands.CommandSource.
package net.minecraft.commands;
import net.minecraft.network.chat.Component;
public interface CommandSource {
  void sendSystemMessage(Component message);
}
