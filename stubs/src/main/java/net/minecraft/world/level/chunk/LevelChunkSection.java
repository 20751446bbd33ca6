// Stand-in for Minecraft 1.21.10's LevelChunkSection.
package net.minecraft.world.level.chunk;
import net.minecraft.core.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.state.*;
public class LevelChunkSection {
  private short nonEmptyBlockCount;
  private final PalettedContainer<BlockState> states;
  /**
   * Biomes are a plain array of 64 entries, null until fillBiomesFromNoise runs; Minecraft keeps
   * them in a PalettedContainer that starts filled with plains.
   */
  private final Object[] biomes;
  public LevelChunkSection(PalettedContainer<BlockState> states) { this(states, new Object[64], (short) 0); recalcBlockCounts(); }
  private LevelChunkSection(PalettedContainer<BlockState> states, Object[] biomes, short nonEmptyBlockCount) {
    this.states = states;
    this.biomes = biomes;
    this.nonEmptyBlockCount = nonEmptyBlockCount;
  }
  public LevelChunkSection(PalettedContainerFactory factory) { this(factory.createForBlockStates(), new Object[64], (short) 0); }
  public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
  public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
  public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
    BlockState old = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
    if (!old.isAir()) nonEmptyBlockCount--;
    if (!state.isAir()) nonEmptyBlockCount++;
    return old;
  }
  public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
  public void recalcBlockCounts() {
    nonEmptyBlockCount = 0;
    states.getAll(state -> { if (!state.isAir()) nonEmptyBlockCount++; });
  }
  public PalettedContainer<BlockState> getStates() { return states; }
  @SuppressWarnings("unchecked")
  public Holder<Biome> getNoiseBiome(int x, int y, int z) { return (Holder<Biome>) biomes[(y << 2 | z) << 2 | x]; }
  public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
    for (int i = 0; i < 64; i++) biomes[i] = resolver.getNoiseBiome(quartX + (i & 3), quartY + (i >> 4), quartZ + (i >> 2 & 3), sampler);
  }
  public LevelChunkSection copy() { return new LevelChunkSection(states.copy(), biomes.clone(), nonEmptyBlockCount); }
}
