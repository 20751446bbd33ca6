// Stand-in for Minecraft 1.21.10's TagValueInput.
package net.minecraft.world.level.storage;
import com.mojang.serialization.*;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.util.*;
public class TagValueInput implements ValueInput {
  private final CompoundTag input;
  private TagValueInput(CompoundTag input) { this.input = input; }
  /**
   * Ignores problemReporter and lookup, whereas Minecraft's TagValueInput reads through
   * registry-aware ops and reports decoding problems.
   */
  public static ValueInputList create(ProblemReporter problemReporter, HolderLookup.Provider lookup, List<CompoundTag> input) {
    return () -> input.stream().map(TagValueInput::new);
  }
  public <T> Optional<T> read(String key, Codec<T> codec) { return input.read(key, codec); }
  public ValueInputList childrenListOrEmpty(String key) {
    List<Tag> list = input.getListOrEmpty(key);
    return () -> list.stream().filter(CompoundTag.class::isInstance).map(tag -> new TagValueInput((CompoundTag) tag));
  }
  public Optional<String> getString(String key) { return input.getString(key); }
  public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
}
