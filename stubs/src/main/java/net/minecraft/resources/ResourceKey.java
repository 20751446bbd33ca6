// Stand-in for Minecraft 1.21.10's ResourceKey.
package net.minecraft.resources;
import java.util.concurrent.*;
import net.minecraft.core.*;
public final class ResourceKey<T> {
  /**
   * Keys stay held for good in this map, whereas Minecraft's interning map holds them by weak
   * value.
   */
  private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
  private final ResourceLocation registryName, location;
  private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }
  public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return create(registry.location, location); }
  public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return create(ResourceLocation.withDefaultNamespace("root"), location); }
  @SuppressWarnings("unchecked")
  private static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
    return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + location, k -> new ResourceKey<>(registry, location));
  }
  public ResourceLocation location() { return location; }
  public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
