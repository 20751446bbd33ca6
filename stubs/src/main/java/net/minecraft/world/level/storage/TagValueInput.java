// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.storage.TagValueInput: ValueInput over NBT.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
  private final CompoundTag input;

  private TagValueInput(CompoundTag input) {
    this.input = input;
  }

  public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input) {
    return new TagValueInput(input);
  }

  public static ValueInputList create(ProblemReporter problemReporter, HolderLookup.Provider lookup, List<CompoundTag> input) {
    return () -> input.stream().map(tag -> create(problemReporter, lookup, tag));
  }

  @Override
  public <T> Optional<T> read(String key, Codec<T> codec) {
    return input.read(key, codec);
  }

  @Override
  public ValueInputList childrenListOrEmpty(String key) {
    List<Tag> list = input.getListOrEmpty(key);
    return () -> list.stream().filter(CompoundTag.class::isInstance).map(tag -> new TagValueInput((CompoundTag) tag));
  }

  @Override
  public Optional<String> getString(String key) {
    return input.getString(key);
  }

  @Override
  public Optional<int[]> getIntArray(String key) {
    return input.getIntArray(key);
  }
}
