// Stand-in for Minecraft 1.21.10's UpgradeData: nothing to upgrade.
package net.minecraft.world.level.chunk;
public class UpgradeData {
  public static final UpgradeData EMPTY = new UpgradeData();
  private UpgradeData() {}
}
