// Stand-in for Minecraft 1.21.10's Difficulty.
package net.minecraft.world;
public enum Difficulty {
  PEACEFUL, EASY, NORMAL, HARD;
  public int getId() { return ordinal(); }
  public String getKey() { return name().toLowerCase(java.util.Locale.ROOT); }
  public static Difficulty byName(String name) {
    for (Difficulty difficulty : values()) if (difficulty.getKey().equals(name)) return difficulty;
    return null;
  }
}
