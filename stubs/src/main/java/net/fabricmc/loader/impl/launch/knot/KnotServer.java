// Stand-in for Fabric Loader's Knot launcher and FabricLoaderImpl: loads mods, boots Mixin, starts the server.
package net.fabricmc.loader.impl.launch.knot;
import com.google.gson.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import net.fabricmc.api.*;
import net.fabricmc.loader.api.*;
import org.slf4j.*;
import org.spongepowered.asm.launch.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.extensibility.*;
import org.spongepowered.asm.mixin.transformer.*;
public final class KnotServer implements FabricLoader {
  private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
  private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
      "org.objectweb.asm.", "com.google.", "org.slf4j.", "net.fabricmc.loader.", "net.fabricmc.api.");
  private static KnotServer instance;
  static Knot knot;
  private static IMixinTransformer transformer;
  private final Path gameDir = Path.of("").toAbsolutePath();
  private final Map<String, JsonObject> mods = new LinkedHashMap<>();
  public static FabricLoader instance() { return instance; }
  public static void main(String[] args) {
    try {
      (instance = new KnotServer()).start();
      Class.forName("net.minecraft.server.Main", true, knot).getMethod("main", String[].class).invoke(null, (Object) args);
    } catch (Throwable e) {
      LOGGER.error("The game failed to start", e instanceof InvocationTargetException ? e.getCause() : e);
      System.exit(1);
    }
  }
  private void start() throws Exception {
    List<URL> urls = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
    for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) addMod(url);
    List<Path> paths = new ArrayList<>();
    if (Files.isDirectory(gameDir.resolve("mods"))) try (Stream<Path> list = Files.list(gameDir.resolve("mods"))) {
      paths.addAll(list.sorted().toList());
    }
    for (String entry : System.getProperty("fabric.addMods", "").split(File.pathSeparator)) if (!entry.isBlank()) paths.add(Path.of(entry).toAbsolutePath());
    for (Path path : paths) if (addMod(Files.isDirectory(path) ? path.resolve("fabric.mod.json").toUri().toURL()
        : new URL("jar:" + path.toUri() + "!/fabric.mod.json"))) urls.add(path.toUri().toURL());
    Files.createDirectories(getConfigDir());
    Thread.currentThread().setContextClassLoader(knot = new Knot(urls.toArray(URL[]::new)));
    MixinBootstrap.init();
    for (Map.Entry<String, JsonObject> mod : mods.entrySet()) {
      // Object entries are added whatever their environment field says, while Fabric Loader skips
      // client-only mixin configs on a server.
      for (String config : strings(mod.getValue(), "mixins", "config")) Mixins.addConfiguration(config);
      for (Config config : Mixins.getConfigs()) {
        IMixinConfig c = config.getConfig();
        MixinServiceKnot.PACKAGES.put(c.getName(), c.getMixinPackage() + ".");
        if (!c.hasDecoration(FabricUtil.KEY_MOD_ID)) c.decorate(FabricUtil.KEY_MOD_ID, mod.getKey());
      }
    }
    Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
    gotoPhase.setAccessible(true);
    for (var phase : List.of(MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT)) gotoPhase.invoke(null, phase);
    transformer = MixinServiceKnot.transformerFactory.createTransformer();
    LOGGER.info("Loading {} mods: {}", mods.size(), mods.values().stream()
        .map(m -> m.get("id").getAsString() + " " + m.get("version").getAsString()).collect(Collectors.joining(", ")));
    // Only main entrypoints run here, while Fabric Loader also runs server entrypoints on a
    // dedicated server.
    for (ModInitializer initializer : getEntrypoints("main", ModInitializer.class)) initializer.onInitialize();
  }
  private boolean addMod(URL json) {
    try (InputStream in = json.openStream()) {
      JsonObject mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
      // A second mod with the same id is skipped silently, while Fabric Loader stops with a
      // duplicate-mod error.
      return mods.putIfAbsent(mod.get("id").getAsString(), mod) == null;
    } catch (IOException e) {
      return false;
    }
  }
  private static List<String> strings(JsonObject object, String member, String field) {
    List<String> values = new ArrayList<>();
    JsonElement list = object == null ? null : object.get(member);
    if (list != null) for (JsonElement e : list.getAsJsonArray()) values.add((e.isJsonObject() ? e.getAsJsonObject().get(field) : e).getAsString());
    return values;
  }
  /**
   * Only mods found through a fabric.mod.json count here, so built-in ids such as minecraft and
   * java give false, unlike Fabric Loader.
   */
  public boolean isModLoaded(String id) { return mods.containsKey(id); }
  public Path getConfigDir() { return gameDir.resolve("config"); }
  public <T> List<T> getEntrypoints(String key, Class<T> type) {
    List<T> result = new ArrayList<>();
    for (JsonObject mod : mods.values()) {
      for (String name : strings(mod.getAsJsonObject("entrypoints"), key, "value")) {
        try {
          // Each entrypoint value must name a class with a no-argument constructor, while Fabric
          // Loader also accepts Class::member references and language adapters.
          result.add(type.cast(Class.forName(name, true, knot).getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException("Could not create entrypoint " + name, e);
        }
      }
    }
    return result;
  }
  static final class Knot extends URLClassLoader {
    static { registerAsParallelCapable(); }
    Knot(URL[] urls) { super(urls, KnotServer.class.getClassLoader()); }
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null) c = findClass(name);
        if (resolve) resolveClass(c);
        return c;
      }
    }
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      byte[] bytes;
      try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
        bytes = in == null ? null : in.readAllBytes();
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
      if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
      if (bytes == null) throw new ClassNotFoundException(name);
      return defineClass(name, bytes, 0, bytes.length);
    }
  }
}
