// Stand-in for Minecraft 1.21.10's Commands.
package net.minecraft.commands;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.*;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.exceptions.*;
import net.fabricmc.fabric.api.command.v2.*;
import net.minecraft.network.chat.*;
import org.slf4j.*;
public class Commands {
  private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
  /**
   * Registers only stop before the Fabric callback, while Minecraft's constructor registers its
   * whole built-in command set.
   */
  public Commands(CommandSelection selection, CommandBuildContext context) {
    dispatcher.register(literal("stop").requires(source -> source.hasPermission(4)).executes(c -> {
      c.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
      c.getSource().getServer().halt(false);
      return 1;
    }));
    CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
  }
  public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
  public void performPrefixedCommand(CommandSourceStack source, String command) {
    command = command.startsWith("/") ? command.substring(1) : command;
    try {
      dispatcher.execute(command, source);
    } catch (CommandSyntaxException e) {
      source.sendFailure(Component.literal(e.getMessage()));
    } catch (Exception e) {
      source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
      LOGGER.error("Command exception: /{}", command, e);
    }
  }
  public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
