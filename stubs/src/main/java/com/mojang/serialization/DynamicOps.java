// Stand-in for DataFixerUpper's DynamicOps: building and reading one data format.
package com.mojang.serialization;
import java.util.*;
import java.util.stream.*;
/**
 * Only a few of DataFixerUpper's DynamicOps methods are declared here.
 */
public interface DynamicOps<T> {
  T empty();
  T createDouble(double value);
  T createString(String value);
  T createList(Stream<T> input);
  T createLongList(LongStream input);
  T createMap(Map<T, T> map);
  DataResult<Number> getNumberValue(T input);
  DataResult<String> getStringValue(T input);
  DataResult<Stream<T>> getStream(T input);
  DataResult<LongStream> getLongStream(T input);
  DataResult<T> get(T input, String key);
}
