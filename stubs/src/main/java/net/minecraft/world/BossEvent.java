// Stand-in for Minecraft 1.21.10's BossEvent.
package net.minecraft.world;
import java.util.*;
import net.minecraft.network.chat.*;
public abstract class BossEvent {
  private final UUID id;
  protected Component name;
  protected float progress = 1.0F;
  protected BossBarColor color;
  protected BossBarOverlay overlay;
  public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
    this.id = id;
    this.name = name;
    this.color = color;
    this.overlay = overlay;
  }
  public void setName(Component name) { this.name = name; }
  public void setProgress(float progress) { this.progress = progress; }
  public void setColor(BossBarColor color) { this.color = color; }
  public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
  public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
