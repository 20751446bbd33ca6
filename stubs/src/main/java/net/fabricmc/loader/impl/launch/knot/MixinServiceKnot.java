// Stand-in for Fabric Loader's MixinServiceKnot: Mixin's view of the knot class loader.
package net.fabricmc.loader.impl.launch.knot;
import java.io.*;
import java.net.*;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;
import org.slf4j.*;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
public class MixinServiceKnot extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
  static IMixinTransformerFactory transformerFactory;
  static final Map<String, String> PACKAGES = new HashMap<>();
  public String getName() { return "Knot"; }
  public boolean isValid() { return true; }
  public void offer(IMixinInternal internal) {
    if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
    super.offer(internal);
  }
  public IClassProvider getClassProvider() { return this; }
  public IClassBytecodeProvider getBytecodeProvider() { return this; }
  public ITransformerProvider getTransformerProvider() { return null; }
  public IClassTracker getClassTracker() { return null; }
  public IMixinAuditTrail getAuditTrail() {
    return new IMixinAuditTrail() {
      public void onApply(String className, String mixinName) {
        String[] name = mixinName.split("[: ]"); // "config:Mixin from mod id"
        LoggerFactory.getLogger("Mixin").info("Mixin applied {}{} ({}) to {}", PACKAGES.get(name[0]), name[1], name[0], className.replace('/', '.'));
      }
      public void onPostProcess(String className) {}
      public void onGenerate(String className, String generatorName) {}
    };
  }
  public Collection<String> getPlatformAgents() { return List.of(); }
  public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
  public InputStream getResourceAsStream(String name) { return KnotServer.knot.getResourceAsStream(name); }
  public URL[] getClassPath() { return KnotServer.knot.getURLs(); }
  public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
  public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, KnotServer.knot); }
  public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }
  public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
  public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }
  /**
   * Here runTransformers is ignored and the node is always parsed from the raw class file, while
   * Fabric Loader's service can hand Mixin transformed bytes when it is true.
   */
  public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
    try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
      if (in == null) throw new ClassNotFoundException(name);
      ClassNode node = new ClassNode();
      new ClassReader(in).accept(node, readerFlags);
      return node;
    }
  }
  public static class Properties implements IGlobalPropertyService {
    private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());
    record Key(String name) implements IPropertyKey {}
    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
    public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
    public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(values.get(key), defaultValue); }
  }
}
