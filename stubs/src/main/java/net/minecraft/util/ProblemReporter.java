// Stand-in for Minecraft 1.21.10's ProblemReporter.
package net.minecraft.util;
import java.util.*;
import org.slf4j.*;
public interface ProblemReporter {
  ProblemReporter DISCARDING = problem -> {};
  void report(Problem problem);
  interface PathElement { String get(); }
  interface Problem { String description(); }
  class ScopedCollector implements ProblemReporter, AutoCloseable {
    private final List<String> problems = new ArrayList<>();
    private final PathElement root;
    private final Logger logger;
    public ScopedCollector(PathElement root, Logger logger) { this.root = root; this.logger = logger; }
    public void report(Problem problem) { problems.add(root.get() + ": " + problem.description()); }
    public void close() {
      // The brackets hold the logger's name in this stub, where Minecraft's collector prints the
      // root path.
      if (!problems.isEmpty()) logger.warn("[{}] Serialization errors:\n{}", logger.getName(), String.join("\n", problems));
    }
  }
}
