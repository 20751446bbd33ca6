// Stand-in for Minecraft 1.21.10's net.minecraft.world.DifficultyInstance: the local difficulty.
package net.minecraft.world;

public class DifficultyInstance {
  private final Difficulty base;
  private final float effectiveDifficulty;

  public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
    this.base = base;
    this.effectiveDifficulty = calculateDifficulty(base, levelTime, chunkInhabitedTime, moonBrightness);
  }

  public Difficulty getDifficulty() {
    return base;
  }

  public float getEffectiveDifficulty() {
    return effectiveDifficulty;
  }

  private static float clamp(float value, float min, float max) {
    return value < min ? min : Math.min(value, max);
  }

  private float calculateDifficulty(Difficulty difficulty, long levelTime, long inhabitedTime, float moonBrightness) {
    if (difficulty == Difficulty.PEACEFUL) return 0.0F;
    boolean hard = difficulty == Difficulty.HARD;
    float time = clamp((levelTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
    float local = clamp(inhabitedTime / 3600000.0F, 0.0F, 1.0F) * (hard ? 1.0F : 0.75F);
    local += clamp(moonBrightness * 0.25F, 0.0F, time);
    if (difficulty == Difficulty.EASY) local *= 0.5F;
    return difficulty.getId() * (0.75F + time + local);
  }
}
