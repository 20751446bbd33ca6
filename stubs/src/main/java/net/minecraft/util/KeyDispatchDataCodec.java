// Stand-in for Minecraft 1.21.10's net.minecraft.util.KeyDispatchDataCodec.
package net.minecraft.util;

public record KeyDispatchDataCodec<A>(String codec) {
  public static <A> KeyDispatchDataCodec<A> of(String codec) { return new KeyDispatchDataCodec<>(codec); }
}
