// Stand-in for Brigadier's CommandNode: one class for the root, literal and argument nodes.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.*;
import java.util.*;
import java.util.function.*;
/**
 * It has no parsing, suggestions, redirects or usage text, all of which Brigadier's nodes provide.
 */
public class CommandNode<S> {
  private final String name;
  private final ArgumentType<?> type;
  private Command<S> command;
  private final Predicate<S> requirement;
  private final List<CommandNode<S>> children = new ArrayList<>();
  // A literal node when type is null, an argument node otherwise.
  public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
    this.name = name;
    this.type = type;
    this.command = command;
    this.requirement = requirement;
  }
  public String getName() { return name; }
  public ArgumentType<?> getType() { return type; }
  public Command<S> getCommand() { return command; }
  public boolean canUse(S source) { return requirement.test(source); }
  public List<CommandNode<S>> getChildren() { return children; }
  public void addChild(CommandNode<S> node) {
    for (CommandNode<S> child : children) {
      if (child.name.equals(node.name)) {
        if (node.command != null) child.command = node.command;
        node.children.forEach(child::addChild);
        return;
      }
    }
    children.add(node);
  }
}
