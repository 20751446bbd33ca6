// Stand-in for Minecraft 1.21.10's MutableComponent.
package net.minecraft.network.chat;
/**
 * toString gives the bare text here, whereas Minecraft's MutableComponent prints its contents in a
 * wrapped form such as literal{text}.
 */
public final class MutableComponent implements Component {
  private final String text;
  MutableComponent(String text) { this.text = text; }
  public String getString() { return text; }
  public String toString() { return text; }
}
