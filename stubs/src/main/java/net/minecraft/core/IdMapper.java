// Stand-in for Minecraft 1.21.10's IdMapper.
package net.minecraft.core;
import java.util.*;
public class IdMapper<T> {
  private final IdentityHashMap<T, Integer> tToId = new IdentityHashMap<>();
  private final List<T> idToT = new ArrayList<>();
  public void add(T value) { tToId.put(value, idToT.size()); idToT.add(value); }
  public int getId(T value) { return tToId.getOrDefault(value, -1); }
  public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }
  public int size() { return idToT.size(); }
}
