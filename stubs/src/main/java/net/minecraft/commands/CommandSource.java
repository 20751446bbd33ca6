// Stand-in for Minecraft 1.21.10's CommandSource.
package net.minecraft.commands;
import net.minecraft.network.chat.*;
public interface CommandSource {
  void sendSystemMessage(Component message);
}
