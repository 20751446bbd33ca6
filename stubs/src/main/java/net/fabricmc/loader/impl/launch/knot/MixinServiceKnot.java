// Stand-in for Fabric Loader's MixinServiceKnot: Mixin's view of the knot class loader.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class MixinServiceKnot extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Mixin");
    /** Mixin names its mixins "config:Mixin from mod id". */
    private static final Pattern MIXIN = Pattern.compile("(.*?):(\\S+)(?: from mod .*)?");
    static IMixinTransformerFactory transformerFactory;
    private final Map<String, String> packages = new ConcurrentHashMap<>();

    private static ClassLoader loader() {
        return KnotServer.knot != null ? KnotServer.knot : MixinServiceKnot.class.getClassLoader();
    }

    @Override
    public String getName() {
        return "Knot";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
        super.offer(internal);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return new IMixinAuditTrail() {
            @Override
            public void onApply(String className, String mixinName) {
                Matcher m = MIXIN.matcher(mixinName);
                String mixin = m.matches() ? packageOf(m.group(1)) + m.group(2) + " (" + m.group(1) + ")" : mixinName;
                LOGGER.info("Mixin applied {} to {}", mixin, className.replace('/', '.'));
            }

            @Override
            public void onPostProcess(String className) {
            }

            @Override
            public void onGenerate(String className, String generatorName) {
            }
        };
    }

    /** The "package" of a mixin config, with a trailing dot. */
    private String packageOf(String config) {
        return packages.computeIfAbsent(config, c -> {
            try (InputStream in = getResourceAsStream(c)) {
                JsonObject json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                return json.has("package") ? json.get("package").getAsString() + "." : "";
            } catch (IOException | RuntimeException e) {
                return "";
            }
        });
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return KnotServer.knot.getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, MixinServiceKnot.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's global properties: a plain map. */
    public static class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public synchronized void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public synchronized String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }
}
