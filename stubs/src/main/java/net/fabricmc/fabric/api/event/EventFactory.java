// Stand-in for Fabric API's EventFactory: array-backed events.
package net.fabricmc.fabric.api.event;
import java.lang.reflect.*;
import java.util.*;
import java.util.function.*;
public final class EventFactory {
  @SuppressWarnings("unchecked")
  public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
    return new Event<>() {
      T[] handlers = (T[]) Array.newInstance(type, 0);
      { invoker = invokerFactory.apply(handlers); }
      // A null listener is stored here, while Fabric API rejects it with an exception.
      public synchronized void register(T listener) {
        handlers = Arrays.copyOf(handlers, handlers.length + 1);
        handlers[handlers.length - 1] = listener;
        invoker = invokerFactory.apply(handlers);
      }
    };
  }
}
