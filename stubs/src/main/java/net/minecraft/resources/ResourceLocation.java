// Stand-in for Minecraft 1.21.10's ResourceLocation.
package net.minecraft.resources;
public final class ResourceLocation {
  private final String namespace, path;
  private ResourceLocation(String namespace, String path) {
    // This stub throws IllegalArgumentException, whereas Minecraft throws its own
    // ResourceLocationException.
    if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9_.\\-/]*")) throw new IllegalArgumentException("Non [a-z0-9/._-] character in location: " + namespace + ":" + path);
    this.namespace = namespace;
    this.path = path;
  }
  public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }
  public static ResourceLocation parse(String id) {
    int colon = id.indexOf(':');
    return colon < 0 ? withDefaultNamespace(id) : new ResourceLocation(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
  }
  public String getNamespace() { return namespace; }
  public String getPath() { return path; }
  public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
  public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
  public String toString() { return namespace + ":" + path; }
}
