// Stand-in for Brigadier's CommandDispatcher: parses a command line against the node tree.
package com.mojang.brigadier;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
public class CommandDispatcher<S> {
  private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);
  public CommandNode<S> register(LiteralArgumentBuilder<S> command) { CommandNode<S> node = command.build(); root.addChild(node); return node; }
  /**
   * Unlike Brigadier, no redirects or forks are followed and no ParseResults are built: the line
   * is parsed and run in one pass.
   */
  public int execute(String input, S source) throws CommandSyntaxException {
    StringReader reader = new StringReader(input);
    Map<String, Object> arguments = new HashMap<>();
    CommandNode<S> node = root;
    while (reader.canRead()) {
      if (node != root) reader.skip();
      int start = reader.getCursor();
      String word = reader.readUnquotedString();
      CommandNode<S> next = null;
      CommandSyntaxException failure = null;
      int failures = 0;
      for (CommandNode<S> child : node.getChildren()) {
        if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) next = child;
      }
      if (next == null) reader.setCursor(start);
      for (CommandNode<S> child : node.getChildren()) {
        if (next != null || child.getType() == null || !child.canUse(source)) continue;
        try {
          arguments.put(child.getName(), child.getType().parse(reader));
          next = child;
        } catch (CommandSyntaxException e) {
          failure = e;
          failures++;
          reader.setCursor(start);
        }
      }
      if (next == null) throw failures == 1 ? failure : new CommandSyntaxException("Unknown or incomplete command", reader);
      node = next;
    }
    if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
    return node.getCommand().run(new CommandContext<>(source, arguments));
  }
}
