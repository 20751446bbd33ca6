// Stand-in for Minecraft 1.21.10's NbtAccounterException.
package net.minecraft.nbt;
public class NbtAccounterException extends RuntimeException {
  public NbtAccounterException(String message) { super(message); }
}
