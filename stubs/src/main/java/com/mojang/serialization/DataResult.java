// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization;
import java.util.*;
import java.util.function.*;
public final class DataResult<R> {
  private final R value;
  private final Supplier<String> message;
  private DataResult(R value, Supplier<String> message) { this.value = value; this.message = message; }
  public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
  /**
   * Errors carry no partial result here, unlike DataFixerUpper, whose errors can also hold one.
   */
  public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
  public boolean isError() { return message != null; }
  public Optional<R> result() { return Optional.ofNullable(value); }
  public Optional<String> error() { return isError() ? Optional.of(message.get()) : Optional.empty(); }
  public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return isError() ? error(message) : success(f.apply(value)); }
  public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return isError() ? error(message) : f.apply(value); }
  public R getOrThrow() { if (isError()) throw new IllegalStateException(message.get()); return value; }
}
