// Stand-in for Minecraft 1.21.10's net.minecraft.network.chat.MutableComponent: text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public final class MutableComponent implements Component {
  private final String text;
  private final List<Component> siblings = new ArrayList<>();

  MutableComponent(String text) {
    this.text = text;
  }

  public MutableComponent append(String text) {
    return append(Component.literal(text));
  }

  public MutableComponent append(Component sibling) {
    siblings.add(sibling);
    return this;
  }

  @Override
  public String getString() {
    StringBuilder out = new StringBuilder(text);
    siblings.forEach(s -> out.append(s.getString()));
    return out.toString();
  }

  @Override
  public String toString() {
    return getString();
  }
}
