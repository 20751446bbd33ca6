// Stand-in for Fabric Loader's Knot launcher (server side) and FabricLoaderImpl: finds mods, boots Mixin,
// runs each mod's initializer, then the dedicated server, all through a transforming class loader.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotServer implements FabricLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    /** Packages the knot loader leaves to the application class loader. */
    private static final List<String> PARENT_PACKAGES = List.of("java.", "javax.", "jdk.", "sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "net.fabricmc.loader.",
            "net.fabricmc.api.", "com.llamalad7.");
    private static final List<String> BUILT_IN = List.of("minecraft", "fabricloader", "fabric-api", "java");
    private static KnotServer instance;
    static Knot knot;
    private static IMixinTransformer transformer;

    private final Path gameDir = Paths.get("").toAbsolutePath();
    /** Found mods by id, each with its fabric.mod.json. */
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private final Map<String, Object> entrypointInstances = new ConcurrentHashMap<>();

    public static FabricLoader instance() {
        return instance;
    }

    public static void main(String[] args) {
        try {
            instance = new KnotServer();
            instance.start();
            Class<?> main = Class.forName("net.minecraft.server.Main", true, knot);
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOGGER.error("The game failed to start", cause);
            System.exit(1);
        }
    }

    private void start() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Paths.get(entry).toUri().toURL());
        }
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
            addMod(url);
        }
        List<Path> paths = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> list = Files.list(modsDir)) {
                list.sorted().forEach(paths::add);
            }
        }
        String added = System.getProperty("fabric.addMods");
        if (added != null && !added.isBlank()) {
            for (String entry : added.split(File.pathSeparator)) {
                paths.add(Paths.get(entry).toAbsolutePath());
            }
        }
        for (Path path : paths) {
            URL json = Files.isDirectory(path) ? path.resolve("fabric.mod.json").toUri().toURL()
                    : new URL("jar:" + path.toUri() + "!/fabric.mod.json");
            if (addMod(json)) {
                urls.add(path.toUri().toURL());
            }
        }
        knot = new Knot(urls.toArray(URL[]::new), KnotServer.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(knot);

        MixinBootstrap.init();
        for (Map.Entry<String, JsonObject> mod : mods.entrySet()) {
            for (String config : strings(mod.getValue().get("mixins"), "config")) {
                Mixins.addConfiguration(config);
            }
            // As Fabric does: handler names and errors then carry the mod id.
            for (Config config : Mixins.getConfigs()) {
                if (!config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                    config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.getKey());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = MixinServiceKnot.transformerFactory.createTransformer();

        LOGGER.info("Loading {} mods: {}", mods.size(), mods.values().stream()
                .map(m -> m.get("id").getAsString() + " " + m.get("version").getAsString())
                .collect(Collectors.joining(", ")));
        for (ModInitializer initializer : getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
    }

    /** Reads one fabric.mod.json; false when there is none or the mod id is already known. */
    private boolean addMod(URL json) {
        JsonObject mod;
        try (InputStream in = json.openStream()) {
            mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return false;
        }
        String id = mod.get("id").getAsString();
        if (mods.containsKey(id)) {
            return false;
        }
        mods.put(id, mod);
        return true;
    }

    /** A list of strings, each given as a string or as an object holding it under {@code field}. */
    private static List<String> strings(JsonElement list, String field) {
        List<String> values = new ArrayList<>();
        if (list != null) {
            for (JsonElement e : list.getAsJsonArray()) {
                values.add(e.isJsonObject() ? e.getAsJsonObject().get(field).getAsString() : e.getAsString());
            }
        }
        return values;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id) || BUILT_IN.contains(id);
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (String name : strings(entrypoints == null ? null : entrypoints.get(key), "value")) {
                result.add(type.cast(entrypointInstances.computeIfAbsent(name, n -> {
                    try {
                        return Class.forName(n, true, knot).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Could not create entrypoint " + n, e);
                    }
                })));
            }
        }
        return result;
    }

    /** Defines every class outside {@link #PARENT_PACKAGES} itself, from Mixin's transformed bytes. */
    static final class Knot extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

        Knot(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (PARENT_PACKAGES.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    c = findClass(name);
                }
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            String path = name.replace('.', '/') + ".class";
            URL url = getResource(path);
            byte[] bytes = null;
            if (url != null) {
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (transformer != null) {
                bytes = transformer.transformClassBytes(name, name, bytes);
            }
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            String s = url == null ? "" : url.toString();
            String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - path.length());
            ProtectionDomain domain = domains.computeIfAbsent(root, r -> {
                try {
                    return new ProtectionDomain(new CodeSource(r.isEmpty() ? null : new URL(r), (Certificate[]) null), null, this, null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return defineClass(name, bytes, 0, bytes.length, domain);
        }
    }
}
