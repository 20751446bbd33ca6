// Stand-in for Brigadier's StringArgumentType: the greedy form.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
/**
 * Only the greedy form exists here, while Brigadier also has word and string.
 */
public class StringArgumentType implements ArgumentType<String> {
  private StringArgumentType() {}
  public static StringArgumentType greedyString() { return new StringArgumentType(); }
  public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }
  public String parse(StringReader reader) { String text = reader.getRemaining(); reader.setCursor(reader.getString().length()); return text; }
}
