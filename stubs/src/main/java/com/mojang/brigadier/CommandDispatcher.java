// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: parses a command line against the node tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree one space-separated argument at a time: literals first, then arguments. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                reader.skip();
            }
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            reader.setCursor(start);
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            int failures = 0;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    reader.setCursor(start + word.length());
                    break;
                }
            }
            for (int i = 0; next == null && i < node.getChildren().size(); i++) {
                CommandNode<S> child = node.getChildren().get(i);
                if (child.getType() == null || !child.canUse(source)) {
                    continue;
                }
                try {
                    Object value = child.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                    }
                    arguments.put(child.getName(), value);
                    next = child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                    failures++;
                    reader.setCursor(start);
                }
            }
            if (next == null) {
                if (failures == 1) {
                    throw failure;
                }
                throw new CommandSyntaxException("Unknown or incomplete command", reader);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
