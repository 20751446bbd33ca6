// Stand-in for Brigadier's IntegerArgumentType.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.*;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.*;
public class IntegerArgumentType implements ArgumentType<Integer> {
  private final int minimum;
  private IntegerArgumentType(int minimum) { this.minimum = minimum; }
  public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
  public static IntegerArgumentType integer(int min) { return new IntegerArgumentType(min); }
  public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, int.class); }
  public Integer parse(StringReader reader) throws CommandSyntaxException {
    int start = reader.getCursor();
    // Reads up to a space, so 12a is an invalid integer here, while Brigadier reads only digits,
    // '-' and '.'.
    String text = reader.readUnquotedString();
    String error;
    try {
      int value = Integer.parseInt(text);
      if (value >= minimum) return value;
      error = "Integer must not be less than " + minimum + ", found " + value;
    } catch (NumberFormatException e) {
      error = text.isEmpty() ? "Expected integer" : "Invalid integer '" + text + "'";
    }
    reader.setCursor(start);
    throw new CommandSyntaxException(error, reader);
  }
}
