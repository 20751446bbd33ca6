// Stand-in for Brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions;
import com.mojang.brigadier.*;
public class CommandSyntaxException extends Exception {
  // The message, then the last ten characters before the error and <--[HERE].
  public CommandSyntaxException(String message, StringReader reader) {
    super(message + " at position " + reader.getCursor() + ": " + (reader.getCursor() > 10 ? "..." : "")
        + reader.getString().substring(Math.max(0, reader.getCursor() - 10), reader.getCursor()) + "<--[HERE]", null, false, false);
  }
}
