// Stand-in for Minecraft 1.21.10's net.minecraft.util.ProblemReporter: collects problems found while
// reading data, each under the path of the element it concerns.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

public interface ProblemReporter {
  ProblemReporter DISCARDING = new ProblemReporter() {
    @Override
    public ProblemReporter forChild(PathElement child) {
      return this;
    }

    @Override
    public void report(Problem problem) {
    }
  };

  ProblemReporter forChild(PathElement child);

  void report(Problem problem);

  @FunctionalInterface
  interface PathElement {
    String get();
  }

  interface Problem {
    String description();
  }

  class Collector implements ProblemReporter {
    private final String path;
    private final List<String> problems;

    public Collector(PathElement root) {
      this(root.get(), new ArrayList<>());
    }

    private Collector(String path, List<String> problems) {
      this.path = path;
      this.problems = problems;
    }

    @Override
    public ProblemReporter forChild(PathElement child) {
      return new Collector(path + child.get(), problems);
    }

    @Override
    public void report(Problem problem) {
      problems.add(path + ": " + problem.description());
    }

    public boolean isEmpty() {
      return problems.isEmpty();
    }

    public String getTreeReport() {
      return String.join("\n", problems);
    }
  }

  /** Logs what it collected when closed. */
  class ScopedCollector extends Collector implements AutoCloseable {
    private final Logger logger;

    public ScopedCollector(PathElement root, Logger logger) {
      super(root);
      this.logger = logger;
    }

    @Override
    public void close() {
      if (!isEmpty()) {
        logger.warn("[{}] Serialization errors:\n{}", logger.getName(), getTreeReport());
      }
    }
  }
}
