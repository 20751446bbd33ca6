// Stand-in for Minecraft 1.21.10's DifficultyInstance: the local difficulty.
package net.minecraft.world;
public class DifficultyInstance {
  private final float effectiveDifficulty;
  public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
    effectiveDifficulty = calculateDifficulty(base, levelTime, chunkInhabitedTime, moonBrightness);
  }
  public float getEffectiveDifficulty() { return effectiveDifficulty; }
  private static float clamp(float value, float max) { return Math.max(0.0F, Math.min(value, max)); }
  private float calculateDifficulty(Difficulty difficulty, long levelTime, long inhabitedTime, float moonBrightness) {
    if (difficulty == Difficulty.PEACEFUL) return 0.0F;
    float time = clamp((levelTime - 72000.0F) / 1440000.0F, 1.0F) * 0.25F;
    float local = clamp(inhabitedTime / 3600000.0F, 1.0F) * (difficulty == Difficulty.HARD ? 1.0F : 0.75F) + clamp(moonBrightness * 0.25F, time);
    return difficulty.getId() * (0.75F + time + (difficulty == Difficulty.EASY ? local * 0.5F : local));
  }
}
