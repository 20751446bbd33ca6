// Stand-in for Minecraft 1.21.10's NbtAccounter: limits the depth of NBT being read (the heap is unlimited here).
package net.minecraft.nbt;
public class NbtAccounter {
  private final int maxDepth;
  private int depth;
  public NbtAccounter(int maxDepth) { this.maxDepth = maxDepth; }
  public static NbtAccounter unlimitedHeap() { return new NbtAccounter(512); }
  public void pushDepth() {
    if (depth++ >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
  }
  public void popDepth() { depth--; }
}
