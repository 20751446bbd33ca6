// Stand-in for Minecraft 1.21.10's ValueInput.
package net.minecraft.world.level.storage;
import com.mojang.serialization.*;
import java.util.*;
import java.util.stream.*;
/**
 * Declares only four of Minecraft's many ValueInput readers.
 */
public interface ValueInput {
  <T> Optional<T> read(String key, Codec<T> codec);
  ValueInputList childrenListOrEmpty(String key);
  Optional<String> getString(String key);
  Optional<int[]> getIntArray(String key);
  interface ValueInputList extends Iterable<ValueInput> {
    Stream<ValueInput> stream();
    default Iterator<ValueInput> iterator() { return stream().iterator(); }
  }
}
