// Stand-in for Minecraft 1.21.10's BitStorage: only what the stand-ins call.
package net.minecraft.util;
public interface BitStorage {
  int getAndSet(int index, int value);
  void set(int index, int value);
  int get(int index);
  long[] getRaw();
  int getSize();
  BitStorage copy();
}
