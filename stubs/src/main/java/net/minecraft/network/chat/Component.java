// Stand-in for Minecraft 1.21.10's net.minecraft.network.chat.Component: chat text (plain here).
package net.minecraft.network.chat;

public interface Component {
  String getString();

  static MutableComponent literal(String text) {
    return new MutableComponent(text);
  }

  static MutableComponent empty() {
    return literal("");
  }
}
